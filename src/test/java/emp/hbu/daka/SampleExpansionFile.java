/*
 * Builds a sample main expansion file for the tests. Three databases (English-Danish,
 * Danish-English and sounds) are each assembled in memory and copied into one byte array at the
 * offsets their resource strings give, and the array is then written to the expansion file path. A
 * dictionary database holds several parts: the character table with the gram and digram tables,
 * the compressed entries, the compressed search documents, and two front-coded indexes (titles by
 * sort key, words in normalised form). The sound database holds generated wavs and a one-leaf
 * index of their names. database() lays out the part table, runs each 5120-byte sector through
 * Decode and then writes the part table over the head unencoded.
 */
package emp.hbu.daka;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

// Writes the sample expansion file, laid out as R.string.base1, base2 and base_sound say
public class SampleExpansionFile {

	// English-Danish: entries in alphabetical order, then search documents with the words they are found by
	static final String[] EN_DA = {
		"{bapple}{m1}{inoun}{m1}æble",
		"{bboat}{m1}{inoun}{m1}båd{m1}Se også {a1,4_ship}",
		"{bhouse}{m1}{a3,house_[lyd]} {inoun}{m1}{t1}1. hus{m1}{t2}2. hjem",
		"{b\u0153uvre}{m1}{inoun}{m1}værk",
		"{bship}{m1}{inoun}{m1}skib &amp; fartøj",
	};
	/**
	 * Each row is a search document's link markup followed by the words it is found by. The number
	 * after "a1," matches the entry's position in EN_DA (apple 0 … ship 4), and the row's own
	 * position is its document number in the word index.
	 */
	static final String[][] EN_DA_SEARCH = {
		{"{a1,0_apple}", "apple", "æble"},
		{"{a1,1_boat}", "boat", "båd"},
		{"{a1,2_house}", "house", "hus"},
		{"{a1,2,2_home}", "home", "hjem"},
		{"{a1,3_\u0153uvre}", "\u0153uvre", "værk"},
		{"{a1,4_ship}", "ship", "skib"},
	};

	// Danish-English
	static final String[] DA_EN = {
		"{bbord}{m1}{p{iitk.}_intetkøn}{m1}table",
		"{bhus}{m1}{a3,hus_[lyd]} {p{iitk.}_intetkøn}{m1}{t1}1. house{m1}{t2}2. home{m1}{t3}{f0{{a2,0_mere}}{{a2,0_mindre} {iet stort hus} a big house}}{m1}Se også {a1,2_husbåd}{r}",
		"{bhusbåd}{m1}{p{ifk.}_fælleskøn}{m1}houseboat",
		"{bskib}{m1}{p{iitk.}_intetkøn}{m1}ship",
		"{bæble}{m1}{p{iitk.}_intetkøn}{m1}apple",
		"{bø}{m1}{p{ifk.}_fælleskøn}{m1}island",
		"{bår}{m1}{p{iitk.}_intetkøn}{m1}year",
	};
	/**
	 * A row with a second number, such as {a1,1,3_et stort hus}, points inside entry 1. SearchTest
	 * expects such rows to be left out of the hit list and to open at pos1 1, pos2 3.
	 */
	static final String[][] DA_EN_SEARCH = {
		{"{a1,0_bord}", "bord", "table"},
		{"{a1,1_hus}", "hus", "house", "home"},
		{"{a1,1,2_hjem}", "hjem", "home"},
		{"{a1,1,3_et stort hus}", "stort", "hus", "big", "house"},
		{"{a1,2_husbåd}", "husbåd", "houseboat", "house", "boat"},
		{"{a1,3_skib}", "skib", "ship"},
		{"{a1,4_æble}", "æble", "apple"},
		{"{a1,5_ø}", "ø", "island"},
		{"{a1,6_år}", "år", "year"},
	};

	// Sound keys in byte order, each a short wav
	static final String[] SOUNDS = {"house.wav", "hus.wav"};

	// Pairs that compress to one byte
	static final String[] DIGRAMS = {"{m", "1}", "{a", "{i", "{b", "us", "e "};

	/**
	 * Each resource string is split on '#'. Field 2 of base1 sizes the whole file, field 3 is
	 * where a database starts in it, field 4 is that database's own size, and base1[1] is the
	 * version code passed for the file name. A database longer than the room left after its offset
	 * makes arraycopy throw; one larger than its field 4 fails earlier in database().
	 */
	public static File write(Context context) throws IOException {
		String[] base1 = context.getString(R.string.base1).split("#");
		String[] base2 = context.getString(R.string.base2).split("#");
		String[] sound = context.getString(R.string.base_sound).split("#");
		byte[] file = new byte[Integer.parseInt(base1[2])];
		place(file, base1, dictionary(EN_DA, EN_DA_SEARCH, Integer.parseInt(base1[4])));
		place(file, base2, dictionary(DA_EN, DA_EN_SEARCH, Integer.parseInt(base2[4])));
		place(file, sound, soundbase(Integer.parseInt(sound[4])));

		File dir = new File(Helpers.getSaveFilePath(context));
		// Creates any missing directories; if that fails, the FileOutputStream below throws.
		dir.mkdirs();
		File f = new File(dir, Helpers.getExpansionAPKFileName(context, true, Integer.parseInt(base1[1])));
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(file);
		}
		return f;
	}

	private static void place(byte[] file, String[] base, byte[] database) {
		System.arraycopy(database, 0, file, Integer.parseInt(base[3]), database.length);
	}

	// The character table: the char, is-word, norm, order1, order2, order3; æ, ø and å sort after z
	static String charTableText() {
		// Both cases of each letter normalise and order as the lowercase letter, so 'H' sorts with
		// 'h'.
		StringBuilder sb = new StringBuilder("char\tword\tnorm\torder1\torder2\torder3\n");
		for (char c = 'a'; c <= 'z'; c++) {
			line(sb, String.valueOf(c), "" + c, "" + c);
			line(sb, String.valueOf(Character.toUpperCase(c)), "" + c, "" + c);
		}
		// '{', '|' and '}' are the three ASCII characters right after 'z', which puts æ, ø and å
		// after z and in that order.
		String[][] danish = {{"æ", "Æ", "{"}, {"ø", "Ø", "|"}, {"å", "Å", "}"}};
		for (String[] d : danish) {
			line(sb, d[0], d[0], d[2]);
			line(sb, d[1], d[0], d[2]);
		}
		// The œ line is written as the six ASCII characters of its escape, so it survives the
		// ISO-8859-1 encoding in dictionary(). It normalises and orders as the two letters oe.
		line(sb, "\\u0153", "oe", "oe");
		return sb.toString();
	}

	/**
	 * Example: line(sb, "H", "h", "h") appends H, tab, 1, tab, then "h" four times in quotes,
	 * separated by tabs.
	 */
	private static void line(StringBuilder sb, String ch, String norm, String order) {
		sb.append(ch).append("\t1\t\"").append(norm).append("\"\t\"").append(order).append("\"\t\"").append(order)
				.append("\"\t\"").append(order).append("\"\n");
	}

	static byte[] dictionary(String[] entries, String[][] search, int size) throws IOException {
		byte[] tableText = charTableText().getBytes(StandardCharsets.ISO_8859_1);
		CharTable charTable;
		try {
			// Parsed here only to compute title sort keys and normalised search words; the same
			// bytes are stored as the first table part.
			charTable = new CharTable(tableText);
		} catch (Exception e) {
			throw new IOException(e);
		}

		// Grams: every character of the markup; digrams: the k-th pair goes to the k-th byte that is no gram
		boolean[] gram = new boolean[256];
		List<String> markup = new ArrayList<>();
		for (String e : entries) markup.add(entities(e));
		for (String[] s : search) markup.add(entities(s[0]));
		// entities() has already replaced every char above 255, so each char is below 256 and fits
		// the array.
		for (String m : markup) for (char c : m.toCharArray()) gram[c] = true;
		ByteArrayOutputStream grams = new ByteArrayOutputStream();
		for (int b = 0; b < 256; b++) if (gram[b]) grams.write(b);
		String[] table = new String[256];
		// Free bytes are assigned in ascending order. If there are fewer free bytes than DIGRAMS,
		// the remaining pairs get no byte, and compress() writes them as plain characters.
		for (int b = 0, k = 0; b < 256; b++) {
			if (gram[b]) table[b] = String.valueOf((char) b);
			else if (k < DIGRAMS.length) table[b] = DIGRAMS[k++];
		}
		byte[] digrams = String.join("", DIGRAMS).getBytes(StandardCharsets.ISO_8859_1);

		List<byte[]> entryDocs = new ArrayList<>();
		// Keys compare as unsigned bytes, so Latin-1 letters above 127 sort after ASCII. Arrays
		// with equal contents count as one key and collect every document number in its list.
		TreeMap<byte[], List<Integer>> alpha = new TreeMap<>(Arrays::compareUnsigned);
		for (int i = 0; i < entries.length; i++) {
			entryDocs.add(compress(markup.get(i), table));
			// The title is the text between the leading {b and the first '}', taken from the raw
			// entry: "house" from EN_DA[2].
			String title = entries[i].substring(2, entries[i].indexOf('}'));
			add(alpha, charTable.order(title), i);
		}
		List<byte[]> searchDocs = new ArrayList<>();
		TreeMap<byte[], List<Integer>> words = new TreeMap<>(Arrays::compareUnsigned);
		for (int i = 0; i < search.length; i++) {
			// Search documents follow the entries in markup, hence the offset entries.length.
			searchDocs.add(compress(markup.get(entries.length + i), table));
			// Column 0 is the link markup, so words start at 1. A word shared by rows, like "home"
			// in DA_EN_SEARCH rows 1 and 2, becomes one key listing both rows in order.
			for (int w = 1; w < search[i].length; w++) add(words, charTable.normalise(search[i][w]), i);
		}

		// The parts go in this order: tables, entries, search documents, title index, word index.
		// Their addresses end up in the part table that database() writes.
		return database(size, storage(Arrays.asList(tableText, grams.toByteArray(), digrams)), storage(entryDocs),
				storage(searchDocs), indexZ(alpha), indexZ(words));
	}

	static String entities(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			// For example, U+0153 becomes "&#x153;". Chars up to 255 pass through unchanged, since
			// ISO-8859-1 holds them.
			if (c > 255) sb.append("&#x").append(Integer.toHexString(c)).append(';');
			else sb.append(c);
		}
		return sb.toString();
	}

	private static byte[] compress(String s, String[] table) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At each position, a two-character slot that matches is written as its one byte and both
		// chars are consumed; otherwise the char itself is written. For example, "{m1}" becomes
		// two bytes: the slots for "{m" and "1}". The i + 1 test skips the slot lookup at the last
		// char.
		for (int i = 0; i < s.length(); ) {
			int b = -1;
			for (int k = 0; k < 256 && i + 1 < s.length(); k++) {
				if (table[k] != null && table[k].length() == 2 && s.startsWith(table[k], i)) b = k;
			}
			if (b != -1) {
				out.write(b);
				i += 2;
			} else {
				out.write(s.charAt(i++));
			}
		}
		return out.toByteArray();
	}

	private static void add(TreeMap<byte[], List<Integer>> index, String key, int doc) {
		index.computeIfAbsent(key.getBytes(StandardCharsets.ISO_8859_1), k -> new ArrayList<>()).add(doc);
	}

	// Storage: int indexBase; the documents; at indexBase: docCount, docCount+1 offsets
	static byte[] storage(List<byte[]> docs) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int[] offsets = new int[docs.size() + 1];
		for (int i = 0; i < docs.size(); i++) {
			offsets[i] = 4 + body.size();
			body.writeBytes(docs.get(i));
		}
		offsets[docs.size()] = 4 + body.size();
		ByteBuffer bb = ByteBuffer.allocate(4 + body.size() + 4 * (docs.size() + 2));
		bb.putInt(4 + body.size()).put(body.toByteArray()).putInt(docs.size());
		for (int o : offsets) bb.putInt(o);
		return bb.array();
	}

	// GetIndexZ: int indexEnd, int optLimit (0), front-coded entries: (nrep<<4)|nnew, new bytes, address
	static byte[] indexZ(TreeMap<byte[], List<Integer>> keys) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] previous = new byte[0];
		for (byte[] key : keys.keySet()) {
			// One entry is written per (key, document) pair. A key with several documents
			// therefore repeats, with all of it shared up to the cap.
			for (int doc : keys.get(key)) {
				int nrep = 0;
				while (nrep < 15 && nrep < previous.length && nrep < key.length && previous[nrep] == key[nrep]) nrep++;
				int nnew = key.length - nrep;
				out.write((nrep << 4) | Math.min(nnew, 15));
				// An nnew of 15 or more puts 15 in the nibble and the full count in this extra
				// byte. Example: after "hus", the key "husbåd" gives nrep 3 and nnew 3, so header
				// 0x33, the bytes b å d, then the 4-byte document number.
				if (nnew >= 15) out.write(nnew);
				out.write(key, nrep, nnew);
				out.writeBytes(ByteBuffer.allocate(4).putInt(doc).array());
				previous = key;
			}
		}
		// indexEnd includes the 8-byte header, so it equals the part's total length.
		return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size()).putInt(0).put(out.toByteArray()).array();
	}

	// Sound database: storage of wavs and a GetIndex of their names
	static byte[] soundbase(int size) throws IOException {
		List<byte[]> wavs = new ArrayList<>();
		ByteArrayOutputStream leaf = new ByteArrayOutputStream();
		byte[] previous = new byte[0];
		for (int i = 0; i < SOUNDS.length; i++) {
			// 440 Hz for the first sound, 660 Hz for the second.
			wavs.add(wav(440 + 220 * i));
			// A leaf key is the name's bytes followed by the sound's 4-byte storage index.
			byte[] entry = ByteBuffer.allocate(SOUNDS[i].length() + 4).put(SOUNDS[i].getBytes(StandardCharsets.ISO_8859_1)).putInt(i).array();
			int same = 0;
			while (same < previous.length && same < entry.length && previous[same] == entry[same]) same++;
			// Each entry stores only the change from the previous key: 0x80 ORed with the count of
			// trailing bytes to drop, then the count and the bytes to append. "house.wav" with
			// index 0 (13 bytes) followed by "hus.wav" with index 1 (11 bytes) share only "h",
			// giving drop 12 and add 10, so 0x8C 0x0A.
			int del = previous.length - same, add = entry.length - same;
			leaf.write(0x80 | del);
			leaf.write(add);
			leaf.write(entry, same, add);
			previous = entry;
		}
		// GetIndex: int indexBase; there one 2048-byte leaf sector: level 0, used length, entries
		ByteBuffer index = ByteBuffer.allocate(4 + 2048).putInt(4).put((byte) 0).putShort((short) (3 + leaf.size()));
		index.put(leaf.toByteArray());
		return database(size, storage(wavs), index.array());
	}

	// A short 8-bit mono wav: a tone of the given frequency
	static byte[] wav(int hertz) {
		// 800 samples at 8000 Hz last a tenth of a second. 8-bit PCM is unsigned and centred on
		// 128, and the amplitude of 100 keeps samples within 28..228.
		int rate = 8000, samples = 800;
		ByteBuffer bb = ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The header gives a RIFF size of 36 + data, a 16-byte fmt chunk, PCM format 1, one
		// channel, the rate, a byte rate equal to the rate (one byte per sample), block align 1
		// and 8 bits.
		bb.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(samples);
		for (int i = 0; i < samples; i++) bb.put((byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / rate)));
		return bb.array();
	}

	// A database: int part table position (raw), the part table (raw), the parts encoded through Decode
	static byte[] database(int size, byte[]... parts) throws IOException {
		// The table holds two ints (its position and the part count) plus one address per part. A
		// dictionary's five parts need 28 bytes, so its first part starts at 28; the sound base's
		// two parts need 16.
		int tableSize = 8 + 4 * parts.length;
		int total = tableSize;
		for (byte[] p : parts) total += p.length;
		if (total > size) throw new IOException("Sample database needs " + total + " bytes, its string gives " + size);
		// Bytes after the last part stay zero.
		byte[] plain = new byte[size];
		ByteBuffer bb = ByteBuffer.wrap(plain);
		bb.position(tableSize);
		int[] addr = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			addr[i] = bb.position();
			bb.put(parts[i]);
		}
		byte[] encoded = new byte[size];
		for (int sector = 0; sector < size; sector += 5120) {
			// copyOfRange pads a final partial sector with zeros up to 5120 bytes. Only the part
			// within size is copied back below.
			byte[] src = Arrays.copyOfRange(plain, sector, sector + 5120);
			byte[] dst = new byte[5120];
			Decode.decode(sector, 5120, src, dst);
			System.arraycopy(dst, 0, encoded, sector, Math.min(5120, size - sector));
		}
		// The part table goes over the encoded head unencoded, replacing what Decode produced for
		// those bytes.
		bb = ByteBuffer.wrap(encoded);
		bb.putInt(4).putInt(parts.length);
		for (int a : addr) bb.putInt(a);
		return encoded;
	}
}
