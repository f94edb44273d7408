/*
 * A fixed-capacity bit set over positions 0 to maxSize-1, packed 32 to an int, that keeps a
 * running count of set bits. set and clear change the count only when a bit really flips. The and,
 * or and and-not merges recount from scratch. next and elementAt walk the set positions in
 * ascending order.
 */
package emp.hbu.daka;

import java.io.Serializable;

public class MatchObject implements Serializable {

	static final long serialVersionUID = 1L;

	private int maxSize;
	private int len;
	private int[] match;
	private int count;

	MatchObject(int maxSize) {
		this.maxSize = maxSize;
		// Rounds up to whole 32-bit words: maxSize 32 gives 31/32+1 = 1 word, maxSize 33 gives
		// 32/32+1 = 2.
		len = (maxSize - 1) / 32 + 1;
		match = new int[len];
		for (int i = 0; i < len; i++)
			match[i] = 0;
		count = 0;
	}
	
	public void set(int pos) {
		if (pos < maxSize) {
			int index = pos / 32;
			// Position 37 maps to word 1, bit 5; positions at or past maxSize are ignored.
			int mask = 1 << (pos % 32);
			// The count rises only if the bit was clear, so setting the same position twice counts
			// once.
			if ((match[index] & mask) == 0) {
				count++;
				match[index] |= mask;
			}
		}
	}
	
	public void clear(int pos) {
		if (pos < maxSize) {
			int index = pos / 32;
			int mask = 1 << (pos % 32);
			if ((match[index] & mask) != 0) {
				count--;
				match[index] &= ~mask;
			}
		}
	}
	
	public void toggle(int pos) {
		if (test(pos))
			clear(pos);
		else
			set(pos);
	}

	public boolean test(int pos) {
		boolean found = false;
		if (pos < maxSize) {
			int index = pos / 32;
			int mask = 1 << (pos % 32);
			if ((match[index] & mask) != 0)
				found = true;
		}
		return found;
	}

	public int size() {
		return count;
	}
	
	public int maxSize() {
		return maxSize;
	}
	
	public int next(int cur) {
		while (cur < maxSize && !test(cur))
			cur++;
		// Gives the first set position at or after cur, or -1 when none remains.
		return (cur >= maxSize) ? -1 : cur;
	}
	
	/**
	 * Gives the pos-th set position counting from zero, or -1 if there are fewer; with bits 2, 5
	 * and 9 set, elementAt(1) is 5.
	 */
	public int elementAt(int pos) {
		int i = next(0);
		while (pos > 0 && i != -1) {
			i = next(i + 1);
			pos--;
		}
		return i;
	}
	
	public void andWith(MatchObject other) {
		int i, mlen = Math.min(len, other.len);
		// All 32 bits of each merged word are retested, since the merge can change any number of
		// them.
		count = 0;
		for (i = 0; i < mlen; i++) {
				match[i] &= other.match[i];
				int mask = 1;
				while (mask != 0) {
					if ((match[i] & mask) != 0)
						count++;
					mask = mask << 1;
				}
		}
	}

	public void orWith(MatchObject other) {
		int i, mlen = Math.min(len, other.len);
		count = 0;
		for (i = 0; i < mlen; i++) {
				match[i] |= other.match[i];
				int mask = 1;
				while (mask != 0) {
					if ((match[i] & mask) != 0)
						count++;
					mask = mask << 1;
				}
		}
	}

	public void andWithNot(MatchObject other) {
		int i, mlen = Math.min(len, other.len);
		count = 0;
		for (i = 0; i < mlen; i++) {
				match[i] &= ~other.match[i];
				int mask = 1;
				while (mask != 0) {
					if ((match[i] & mask) != 0)
						count++;
					mask = mask << 1;
				}
		}
	}

	public void negate() {
		// Every position below maxSize flips, so the new count is the complement; the padding loop
		// keeps the stored bits in line with that count.
		count = maxSize - count;
		int i;
		for (i = 0; i < len; i++) {
				match[i] = ~match[i];
		}
		// clear the unused bits beyond maxSize in the last word
		for (i = maxSize; i < len * 32; i++) {
			int mask = 1 << (i % 32);
			match[len - 1] &= ~mask;
		}
	}
	
}
