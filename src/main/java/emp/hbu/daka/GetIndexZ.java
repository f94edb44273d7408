/*
 * Answers queries against a sorted, front-coded word index stored in the comp chunk of a Database,
 * where each word carries an address used as an index into MatchObject sets. The chunk starts with
 * the end offset and the skip-table depth; then come entries, each holding counts of shared and
 * new bytes, optional skip addresses, the new bytes and a four-byte address. find walks the
 * entries, taking skip addresses where it can, to reach the first word not less than a target.
 * search parses a boolean expression of wildcard patterns into postfix, measures each pattern's
 * index range for progress reports, and combines the per-pattern sets on a stack. levenshtein
 * scans every entry to collect the nearest words by edit distance, reusing rows for words that
 * share a prefix.
 */
package emp.hbu.daka;

import java.util.Stack;
import java.util.Vector;

public class GetIndexZ {
    // maximum length of a key in the index
    private static final int N_MAXKEYLEN = 127;

    private Main main;
    private Database database;
    /**
     * Size of every MatchObject built here, the upper bound for evaluateGetAll, and the address
     * find reports when the target lies past the last entry.
     */
    private int maxDoc;
    /**
     * Absolute store offset of the comp chunk; every read offset in this class is relative to it.
     */
    private int compBase;
    /**
     * Relative offset just past the last entry; reaching it ends find and levenshtein.
     */
    private int indexEnd;
    /**
     * Number of skip depths; an entry whose shared count nrep is below it and that adds bytes
     * carries optLimit-nrep skip addresses.
     */
    private int optLimit;

    public GetIndexZ(Main m, Database db, int addr, int docSize) {
        main = m;
        database = db;
        maxDoc = docSize;
        compBase = addr;
        // The header holds the end offset at 0 and the skip depth count at 4, so entries begin at
        // offset 8, where find and levenshtein start.
        indexEnd = readCompInt(0);
        optLimit = readCompInt(4);
    }

    /**
     * Returns the found word's address when target is a prefix of it, else -addr-1 so the result
     * is negative even for address 0; for example, address 5 with no prefix match gives -6, and
     * past the end a nonempty target gives -maxDoc-1.
     */
    public int lookup(String target) {
        byte[] btarget = getBytes(target);
        Entry entry = find(btarget);
        int res;
        if (isPrefix(btarget, entry.word))
            res = entry.addr;
        else
            res = -entry.addr - 1;
        return res;
    }

    /**
     * Returns null if main.continueThis stops the scan before the result is built.
     */
    public MatchObject[] getClosestMatch(String target) {
        byte[] btarget = getBytes(target);
        return levenshtein(btarget);
    }
    
    /**
     * Any parse or evaluation failure is logged through main.debug and replaced by a fresh
     * MatchObject(maxDoc), the same starting object that evaluatePattern fills.
     */
    public MatchObject search(String expr) {
        MatchObject mo;
        try {
            byte[] bexpr = getBytes(expr);
            Vector<Object> sexpr = parse(bexpr);
            // The total is computed first so that progress percentages for all patterns share one
            // denominator.
            int runLength = evaluateRunLength(sexpr, null);
            mo = evaluate(sexpr, 0, runLength);
        } catch(Exception e) {
            main.debug("GetIndexZ: "+main.exception(e));
            mo = new MatchObject(maxDoc);
        }
        return mo;
    }

    /**
     * Each pattern is looked up once for every priority byte from prio down to 1 prepended to it,
     * and the results are ORed; prio should be at least 1 so the queued run lengths line up with
     * the lookups.
     */
    public MatchObject searchWithPrio(String expr, int prio) {
        MatchObject mo = null;
        try {
            byte[] bexpr = getBytes(expr);
            Vector<Object> sexpr = parse(bexpr);
            int runLength = evaluateRunLength(sexpr, null, prio);
            mo = evaluate(sexpr, 0, runLength, prio);
        } catch (Exception e) {
            main.debug("GetIndexZ: "+main.exception(e));
            mo = new MatchObject(maxDoc);
        }
        return mo;
    }

    /**
     * Does no parsing: the whole string is one pattern, operator characters included, and only the
     * single nearest index entry is tested.
     */
    public int searchOne(String expr) {
        byte[] bexpr = getBytes(expr);
        return evaluatePatternOne(bexpr);
    }

    /**
     * The array length is min(maxMatch, size); each slot is filled by mo.next, started from the
     * previous slot's value, beginning at 0.
     */
    public int[] searchSet(String expr, int maxMatch) {
        int[] res;
        MatchObject mo = search(expr);
        res = new int[Math.min(maxMatch, mo.size())];
        for (int i = 0, j = 0; i < res.length; i++) {
            j = mo.next(j);
            res[i] = j;
        }
        return res;
    }

    /**
     * The passed objects are changed in place, so afterwards each address stays only in the
     * earliest set that held it.
     */
    public MatchObject[] weedMatchObjects(MatchObject[] mo, boolean removeEmpty) {
        Vector<MatchObject> moa = new Vector<MatchObject>();
        for (int i = 0; i < mo.length; i++) {
            moa.add(mo[i]);
        }
        return compressMatchObjects(moa, removeEmpty);
    }

    /**
     * Returns null instead of throwing when parsing fails; the postfix token list is kept for
     * testMatch.
     */
    public SearchExpression getSearchExpression(String expr) {
        SearchExpression se;
        try {
            se = new SearchExpression();
            byte[] bexpr = getBytes(expr);
            Vector<Object> sexpr = parse(bexpr);
            se.expr = sexpr;
        } catch (Exception e) {
            se = null;
        }
        return se;
    }

    /**
     * Only pattern tokens are tried and operators, including '!', are ignored, so the word passes
     * if it matches any pattern in the expression.
     */
    public boolean testMatch(SearchExpression se, String word) {
        boolean res;
        byte[] bword = getBytes(word);
        res = false;
        for (int i = 0; i < se.expr.size(); i++) {
            if (se.expr.get(i) instanceof byte[] && match((byte[])se.expr.get(i), bword)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Turns each character into one byte with ISO-8859-1 before it is compared with index bytes;
     * null is returned only if the encoding call throws.
     */
    private byte[] getBytes(String s) {
        byte[] bs = null;
        try {
            bs = s.getBytes("ISO8859_1");
        } catch (Exception e) { }
        return bs;
    }

    /**
     * Decodes the first len bytes with the same one-byte charset that getBytes uses.
     */
    private String getString(byte[] b, int len) {
        String s = null;
        try {
            s = new String(b, 0, len, "ISO8859_1");
        } catch (Exception e) { }
        return s;
    }

    /**
     * word is the full key rebuilt from the front coding, addr its address, and iaddr the relative
     * offset of the entry's first byte, so a later scan can start or stop there.
     */
    class Entry {
        int addr;
        int iaddr;
        byte[] word;
    }
    // Find the closest word in the index to a given target.
    // The search may stop prematurely since it can be concluded
    // that the word to be found can not be present in the index.
    private Entry find(byte[] target) {
        Entry res = new Entry();
        byte[] word = new byte[N_MAXKEYLEN];
        int[] pos = new int[1];
        int nrep, nnew, wlen;
        int addr;
        // Slot k holds the most recent skip address read for depth k, and -1 until an entry
        // supplies one.
        int[] optimizeTable = new int[optLimit];
        res.addr = 0;
        int iaddr = 8;
        int iaddrLast;
        for (int i = 0; i < optLimit; i++)
            optimizeTable[i] = -1;
        // pos[0] is the common prefix length of the target and the last compared word; starting
        // above any key length lets the first entry be compared whatever its nrep.
        pos[0] = N_MAXKEYLEN+1;
        while (true) {
            iaddrLast = iaddr;
            // Past the last entry: report maxDoc with an empty word.
            if (iaddr == indexEnd) {
                res.addr = maxDoc;
                wlen = 0;
                break;
            }
            byte counts = readCompByte(iaddr++);
            // High nibble is the count of bytes shared with the previous word, low nibble the
            // count of new bytes, and 15 means the next byte holds a count of 0 to 255; for
            // example 0x23 gives 2 shared and 3 new.
            nrep = (counts & 0xff) >> 4;
            nnew = counts & 0x0f;
            if (nnew == 15) {
                nnew = readCompByte(iaddr++) & 0xff;
            }
            wlen = nrep + nnew;
            // Skip addresses exist only for depths nrep to optLimit-1 and must be read so iaddr
            // lands on the entry's new bytes.
            if (nrep < optLimit && nnew > 0) {
                for (int i = nrep; i < optLimit; i++) {
                    optimizeTable[i] = readCompInt(iaddr);
                    iaddr += 4;
                }
            }
            for (int i = 0; i < nnew; i++) {
                // Only the suffix is overwritten; word[0..nrep-1] still holds the previous word's
                // shared bytes.
                word[i+nrep] = readCompByte(iaddr++);
            }
            addr = readCompInt(iaddr);
            res.addr = addr;
            iaddr += 4;
            // A word sharing more than pos[0] bytes with the previous word agrees with it at the
            // byte where that word fell below target, so it is smaller too and is not compared.
            if (nrep <= pos[0]) {
                int cmp = compare(word, wlen, target, pos);
                // The first word not less than target ends the search; res.addr already holds its
                // address.
                if (cmp >= 0) {
                    break;
                }
            }
            // After a word below target that differs at depth pos[0], jump to the skip address
            // stored for that depth; at or beyond optLimit, reading simply continues with the next
            // entry.
            if (pos[0] < optLimit)
                iaddr = optimizeTable[pos[0]];
        }
        res.word = new byte[wlen];
        for (int i = 0; i < wlen; i++)
            res.word[i] = word[i];
        // The start of the entry that ended the scan becomes a range bound for evaluatePattern and
        // getRunLength.
        res.iaddr = iaddrLast;
        return res;
    }

    /**
     * Scans from the first word not below the pattern's literal prefix up to, but not including,
     * the entry find gives for the end stub. For each word it runs a boolean wildcard table, where
     * diff[i][j] means the first i word bytes match the first j pattern bytes, and sets the
     * address of each full match; it returns the partial set if main.continueThis declines.
     */
    private MatchObject evaluatePattern(byte[] target, int runStart, int runTotal) {
        Entry beginEntry = find(getBeginStub(target));
        Entry endEntry = find(getEndStub(target));
        int[] optimizeTable = new int[optLimit];
        MatchObject mo = new MatchObject(maxDoc);
        boolean[][] diff = new boolean[N_MAXKEYLEN+1][target.length+1];
        byte[] cand = new byte[N_MAXKEYLEN];
        int addr;
        int nrep, nnew, wlen;
        // The first scanned entry stores only its new bytes, so its shared prefix must come from
        // the word that find rebuilt.
        for (int i = 0; i < beginEntry.word.length; i++)
            cand[i] = beginEntry.word[i];
        // Row 0: the empty word matches the empty pattern and any run of leading '*'; "**a" gives
        // true, true, true, false.
        diff[0][0] = true;
        for (int i = 1; i <= target.length; i++) {
            if (target[i-1] == '*') {
                diff[0][i] = true;
            } else {
                break;
            }
        }
        for (int i = 1; i < N_MAXKEYLEN+1; i++)
            diff[i][0] = false;
        int lastPercent = (runTotal == 0) ? 0 : runStart * 100 / runTotal;
        int iaddr;
        iaddr = beginEntry.iaddr;
        for (int i = 0; i < optLimit; i++)
            optimizeTable[i] = -1;
        // stopRow is the first row of the previous word with no true cell, or wlen+1 after a full
        // pass; rows above it stay valid for the next word's shared prefix.
        int stopRow = N_MAXKEYLEN+1;
        boolean first = true;
        while (iaddr != endEntry.iaddr) {
            byte counts = readCompByte(iaddr++);
            nrep = (counts & 0xff) >> 4;
            nnew = counts & 0x0f;
            if (nnew == 15) {
                nnew = readCompByte(iaddr++) & 0xff;
            }
            wlen = nrep + nnew;
            if (nrep < optLimit && nnew > 0) {
                for (int i = nrep; i < optLimit; i++) {
                    optimizeTable[i] = readCompInt(iaddr);
                    iaddr += 4;
                }
            }
            for (int i = 0; i < nnew; i++) {
                cand[i+nrep] = readCompByte(iaddr++);
            }
            addr = readCompInt(iaddr);
            iaddr += 4;
            // Counts bytes consumed in this range plus runStart from earlier patterns against
            // runTotal for the whole expression; the loop runs only for a nonempty range, so
            // runTotal is positive here.
            int percent = (runStart+iaddr-beginEntry.iaddr)*100/runTotal;
            if (percent != lastPercent) {
                if (main.continueThis(percent)) {
                    lastPercent = percent;
                } else {
                    // return immediately
                    return mo;
                }
            }
            // The first entry's nrep refers to a word whose rows were never computed, so all of
            // its rows are computed.
            if (first) {
                nrep = 0;
                first = false;
            }
            // A word sharing the first stopRow bytes cannot match. The skip address at depth
            // stopRow-1 is used, the same indexing find uses when the first k+1 bytes rule out a
            // match.
            if (nrep >= stopRow) {
                if (stopRow <= optLimit)
                    iaddr = optimizeTable[stopRow-1];
            } else {
                int i, j;
                boolean gotMatch;
                // Only rows past the shared prefix are recomputed; rows 1 to nrep still describe
                // the same bytes.
                for (i = nrep+1; i <= wlen; i++) {
                    gotMatch = diff[i][0];
                    for (j = 1; j <= target.length; j++) {
                        // '?' takes exactly one byte, '+' one or more, and '*' zero or more
                        // (through the left cell too); any other pattern byte must equal the word
                        // byte.
                        if (target[j-1] == '?') {
                            diff[i][j] = diff[i-1][j-1];
                        } else if (target[j-1] == '+') {
                            diff[i][j] = diff[i-1][j-1] || diff[i-1][j];
                        } else if (target[j-1] == '*') {
                            diff[i][j] = diff[i-1][j-1] || diff[i-1][j] || diff[i][j-1];
                        } else {
                            diff[i][j] = (cand[i-1] == target[j-1]) & diff[i-1][j-1];
                        }
                        // This is an OR over the row; with no true cell, no word with this prefix
                        // can match, so the remaining rows are skipped.
                        if (gotMatch)
                            gotMatch = true;
                        else
                            gotMatch = diff[i][j];
                    }
                    if (!gotMatch)
                        break;
                }
                stopRow = i;
                // i reaches wlen+1 only when every row had a true cell; the last cell then tells
                // whether the whole word matches the whole pattern.
                if (i == wlen+1 && diff[wlen][target.length]) {
                    mo.set(addr);
                }
            }
        }
        return mo;
    }

    // Find the closest words in the index to a given target.
    // This function always searches the complete index.
    private MatchObject[] levenshtein(byte[] target) {
        // Computes edit distance with adjacent transpositions between target and each word, where
        // diff[i][j] is the distance between the first i word bytes and the first j target bytes.
        // nearest0 holds addresses at bestDist and nearest1 those at bestDist+1; since bestDist
        // starts at 8, only words within 9 edits are kept.
        int[] optimizeTable = new int[optLimit];
        int bestDist = 8;
        Vector<Integer> nearest0 = new Vector<Integer>();
        Vector<Integer> nearest1 = new Vector<Integer>();
        MatchObject[] res = null;
        int[][] diff = new int[N_MAXKEYLEN+1][target.length+1];
        byte[] cand = new byte[N_MAXKEYLEN];
        int addr;
        int nrep, nnew, wlen;
        // The edges are distances from the empty string, for example diff[0][3] = 3.
        for (int i = 0; i <= target.length; i++)
            diff[0][i] = (byte)i;
        for (int i = 1; i <= N_MAXKEYLEN; i++)
            diff[i][0] = (byte)i;
        int stopRow = N_MAXKEYLEN+1;
        int lastPercent = 0;
        int iaddr;
        iaddr = 8;
        for (int i = 0; i < optLimit; i++)
            optimizeTable[i] = -1;
        while (iaddr != indexEnd) {
            byte counts = readCompByte(iaddr++);
            nrep = (counts & 0xff) >> 4;
            nnew = counts & 0x0f;
            if (nnew == 15) {
                nnew = readCompByte(iaddr++) & 0xff;
            }
            wlen = nrep + nnew;
            if (nrep < optLimit && nnew > 0) {
                for (int i = nrep; i < optLimit; i++) {
                    optimizeTable[i] = readCompInt(iaddr);
                    iaddr += 4;
                }
            }
            for (int i = 0; i < nnew; i++)
                cand[i+nrep] = readCompByte(iaddr++);
            addr = readCompInt(iaddr);
            iaddr += 4;
            // Progress is the share of index bytes passed; stopping here returns null because res
            // is not built yet.
            int percent = iaddr*100/indexEnd;
            if (percent != lastPercent) {
                lastPercent = percent;
                if (!main.continueThis(percent)) {
                    // return immediately
                    return res;
                }
            }
            // Same prefix skip as in evaluatePattern: stopRow is the row where the previous word
            // was left.
            if (nrep >= stopRow) {
                if (stopRow <= optLimit)
                    iaddr = optimizeTable[stopRow-1];
            } else {
                int i, j;
                for (i = nrep+1; i <= wlen; i++) {
                    // The row minimum starts from column 0, whose value is i.
                    int lowest = diff[i][0];
                    for (j = 1; j <= target.length; j++) {
                        // Each cell takes the cheapest of deletion, insertion and substitution;
                        // the extra check lets two swapped adjacent bytes cost 1, so "ab" against
                        // "ba" gives 1, not 2.
                        int mismatch = (cand[i-1] == target[j-1]) ? 0 : 1;
                        diff[i][j] = Math.min(Math.min(diff[i-1][j]+1, diff[i][j-1]+1), diff[i-1][j-1]+mismatch);
                        if (i > 1 && j > 1 && cand[i-1] == target[j-2] && cand[i-2] == target[j-1]) {
                            diff[i][j] = Math.min(diff[i][j], diff[i-2][j-2]+1);
                        }
                        lowest = Math.min(lowest, diff[i][j]);
                    }
                    if (lowest > bestDist+1) {
                        // no need searching more rows
                        // fake that we found the complete run to be sure stopRow doesn't have a too low value
                        diff[wlen][target.length] = lowest;
                        break;
                    }
                }
                // stopRow becomes wlen+1 after a full pass, or the row whose minimum exceeded
                // bestDist+1.
                stopRow = i;
                if (diff[wlen][target.length] <= bestDist+1) {
                    // With bestDist 3 and nearest0 {a}, a word at distance 2 moves {a} to
                    // nearest1, since those words are now one above best; a word at distance 1
                    // drops them instead, as 3 would be two above.
                    if (diff[wlen][target.length] < bestDist) {
                        if (diff[wlen][target.length] == bestDist-1) {
                            nearest1 = nearest0;
                        } else {
                            nearest1 = new Vector<Integer>();
                        }
                        bestDist = diff[wlen][target.length];
                        nearest0 = new Vector<Integer>();
                        nearest0.addElement(new Integer(addr));
                    } else if (diff[wlen][target.length] == bestDist) {
                        // nearest0 holds at most 100 addresses, and nearest1 grows only while the
                        // two together hold fewer than 100.
                        if (nearest0.size() < 100)
                            nearest0.addElement(new Integer(addr));
                    } else if (diff[wlen][target.length] == bestDist+1) {
                        if (nearest0.size()+nearest1.size() < 100)
                            nearest1.addElement(new Integer(addr));
                    }
                }
            }
        }
        // The result holds 0, 1 or 2 sets; if only nearest1 is nonempty, its set is the single
        // element.
        res = new MatchObject[((nearest0.size()==0)?0:1)+((nearest1.size()==0)?0:1)];
        // j counts addresses across both sets, so nearest1 adds only until 100 in total; 70 best
        // addresses leave room for 30.
        int j = 0;
        if (nearest0.size() != 0) {
            res[0] = new MatchObject(maxDoc);
            for (int i = 0; i < nearest0.size(); i++, j++) {
                res[0].set(nearest0.get(i).intValue());
            }
        }
        if (nearest1.size() != 0) {
            // the second-best set is always the last element
            int last = res.length-1;
            res[last] = new MatchObject(maxDoc);
            for (int i = 0; i < nearest1.size() && j < 100; i++, j++) {
                res[last].set(nearest1.get(i).intValue());
            }
        }
        return res;
    }

    // Test if 'prefix' is a prefix of 'word'.
    private boolean isPrefix(byte[] prefix, byte[] word) {
        boolean result = false;
        if (prefix.length <= word.length) {
            for (int i = 0; i < prefix.length; i++) {
                if (prefix[i] != word[i])
                    return false;
            }
            result = true;
        }
        return result;
    }

    /**
     * Compares the first wlen bytes of word with target as unsigned bytes and stores their common
     * prefix length in pos[0]. The result is the difference at the first differing position, with
     * a missing byte counted as 0: "abd" against "abc" gives pos 2 and 'd'-'c' = 1, and "ab"
     * against "abc" gives -'c'.
     */
    private int compare(byte[] word, int wlen, byte[] target, int[] pos) {
        int n1 = wlen;
        int n2 = target.length;
        int n = Math.min(n1, n2);
        int i;
        for (i = 0; i < n; i++) {
            if (word[i] != target[i])
                break;
        }
        if (pos != null)
            pos[0] = i;
        int c1 = 0;
        int c2 = 0;
        if (i < n1)
            c1 = word[i] & 0xff;
        if (i < n2)
            c2 = target[i] & 0xff;
        return (c1 - c2);
    }

    /**
     * Number of index bytes between the pattern's begin and end entries, used as its weight in
     * progress percentages.
     */
    private int getRunLength(byte[] pattern) {
        Entry beginEntry = find(getBeginStub(pattern));
        Entry endEntry = find(getEndStub(pattern));
        return endEntry.iaddr - beginEntry.iaddr;
    }

    /**
     * Literal bytes before the first '*', '?' or '+'; "ab?d" gives "ab". A leading wildcard gives
     * an empty stub, which find stops at the first entry.
     */
    private byte[] getBeginStub(byte[] pattern) {
        int i, j;
        for (i = 0; i < pattern.length; i++) {
            j = "*?+".indexOf(pattern[i]);
            if (-1 != j) {
                break;
            }
        }
        byte[] b = new byte[i];
        for (i = 0; i < b.length; i++)
            b[i] = pattern[i];
        return b;
    }

    /**
     * A key no less than any word the pattern can match: a pattern without wildcards gets byte 1
     * appended ("abc" gives "abc\1"), a literal prefix gets its last byte raised ("ab*" gives
     * "ac"), and a leading wildcard uses a single 0xff byte.
     */
    private byte[] getEndStub(byte[] pattern) {
        int i, j;
        byte[] b;
        for (i = 0; i < pattern.length; i++) {
            j = "*?+".indexOf(pattern[i]);
            if (-1 != j) {
                break;
            }
        }
        if (i == pattern.length) {
            b = new byte[i+1];
            for (i = 0; i < b.length-1; i++)
                b[i] = pattern[i];
            b[b.length-1] = 1;
            return b;
        } else if (i != 0) {
            b = new byte[i];
            for (i = 0; i < b.length; i++)
                b[i] = pattern[i];
            b[b.length-1]++;
            return b;
        } else {
            b = new byte[1];
            b[0] = (byte)0xff;
            return b;
        }
    }

    /**
     * Prepends a priority byte; prio 2 and "cat" give {2,'c','a','t'}.
     */
    private byte[] bytePrefix(int prefix, byte[] org) {
        byte[] res = new byte[org.length+1];
        res[0] = (byte)prefix;
        System.arraycopy(org, 0, res, 1, org.length);
        return res;
    }

    // Break-up expression into its parts in a Vector.
    // The result will be a Vector of tokens. Tokens can be: byte arrays,
    // Strings containing operators.
    private Vector<Object> parse(byte[] expr) throws Exception {
        // Grammar: expr is simple followed by '&' simple repeated, or by '|' simple repeated;
        // simple is '!' simple or basic; basic is '(' expr ')' or a word. Tokens come out in
        // postfix, so "a&!b" yields [a, b, "!", "&"]. Mixing & and | at one level without
        // parentheses stops the chain and raises "Expected end-of-string", and empty input gives
        // an empty list.
        Vector<Object> res = new Vector<Object>();
        int[] pos = new int[1];
        if (expr.length != 0) {
            pos[0] = 0;
            parseExpr(expr, pos, res);
            if (pos[0] != expr.length) {
                // did not parse all
                parseError("Expected end-of-string", pos);
            }
        }
        return res;
    }
    /**
     * Each operator follows its right operand, so chains group from the left: "a|b|c" yields [a,
     * b, "|", c, "|"].
     */
    private void parseExpr(byte[] expr, int[] pos, Vector<Object> res) throws Exception {
        parseSimple(expr, pos, res);
        if (pos[0] < expr.length && expr[pos[0]] == '&') {
            // parse rest of chain starting with &
            while (pos[0] < expr.length && expr[pos[0]] == '&') {
                pos[0]++;
                parseSimple(expr, pos, res);
                res.add("&");
            }
        } else if (pos[0] < expr.length && expr[pos[0]] == '|') {
            while (pos[0] < expr.length && expr[pos[0]] == '|') {
                pos[0]++;
                parseSimple(expr, pos, res);
                res.add("|");
            }
        }
    }
    private void parseSimple(byte[] expr, int[] pos, Vector<Object> res) throws Exception {
        if (pos[0] == expr.length)
            parseError("Expected more", pos);
        if (expr[pos[0]] == '!') {
            pos[0]++;
            parseSimple(expr, pos, res);
            res.add("!");
        } else {
            parseBasic(expr, pos, res);
        }
    }
    private void parseBasic(byte[] expr, int[] pos, Vector<Object> res) throws Exception {
        char ch = (char)expr[pos[0]];
        if (ch == '(') {
            pos[0]++;
            parseExpr(expr, pos, res);
            if (pos[0] != expr.length && expr[pos[0]] == ')') {
                // all OK
            } else {
                parseError("Expected ')'", pos);
            }
            pos[0]++;
        } else if (-1 != "()!&|".indexOf(ch)) {
            parseError("Unexpected character", pos);
        } else {
            // A word runs to the next operator or parenthesis character, so spaces and wildcards
            // belong to it; it has at least one byte because the first character is not an
            // operator.
            int i = pos[0], j;
            for (i = pos[0]; i < expr.length; i++) {
                j = "()!&|".indexOf(expr[i]);
                if (-1 != j)
                    break;
            }
            byte[] b = new byte[i-pos[0]];
            for (int k = 0; k < b.length; k++)
                b[k] = expr[pos[0]+k];
            pos[0] = i;
            res.add(b);
            return;
        }
    }
    /**
     * The message carries the byte offset where parsing stopped.
     */
    private void parseError(String txt, int[] pos) throws Exception {
        throw new Exception("Parse error at: "+pos[0]+": "+txt);
    }

    // Evaluate an expression which is just an optimized (ordered) search expression.
    private MatchObject evaluate(Vector<Object> expr,
                                  int startRunLength, int totalRunLength) {
        Stack<MatchObject> stack = new Stack<MatchObject>();
        Vector<Integer> runLengths = new Vector<Integer>();
        // Per-pattern run lengths are rebuilt in token order and taken from the front, so
        // startRunLength gives each pattern's offset within the total.
        evaluateRunLength(expr, runLengths);    // only there to generate runLengths data
        if (expr.size() == 0) {
            // An empty expression matches every address.
            stack.push(evaluateGetAll());
        } else {
            for (int i = 0; i < expr.size(); i++) {
                if (expr.get(i) instanceof byte[]) {
                    stack.push(evaluatePattern((byte[])expr.get(i), startRunLength, totalRunLength));
                    startRunLength += runLengths.remove(0).intValue();
                } else {
                    char ch = ((String)(expr.get(i))).charAt(0);
                    if (ch == '&') {
                        // The postfix order leaves two sets on the stack; mo1 is the right operand
                        // and receives the result.
                        MatchObject mo1 = stack.pop();
                        MatchObject mo2 = stack.pop();
                        mo1.andWith(mo2);
                        stack.push(mo1);
                    } else if (ch == '|') {
                        MatchObject mo1 = stack.pop();
                        MatchObject mo2 = stack.pop();
                        mo1.orWith(mo2);
                        stack.push(mo1);
                    } else if (ch == '!') {
                        MatchObject mo1 = stack.pop();
                        mo1.negate();
                        stack.push(mo1);
                    }
                }
            }
        }
        return (stack.pop());
    }
    /**
     * Sums the run lengths of all pattern tokens and, when runLengths is given, appends each one
     * in token order for evaluate.
     */
    private int evaluateRunLength(Vector<Object> expr, Vector<Integer> runLengths) {
        int i, total, runLength;
        for (i = 0, total = 0; i < expr.size(); i++) {
            if (expr.get(i) instanceof byte[]) {
                runLength = getRunLength((byte[])expr.get(i));
                total += runLength;
                if (runLengths != null) {
                    runLengths.add(new Integer(runLength));
                }
            }
        }
        return total;
    }
    private MatchObject evaluate(Vector<Object> expr,
                                  int startRunLength, int totalRunLength, int prio) {
        Stack<MatchObject> stack = new Stack<MatchObject>();
        Vector<Integer> runLengths = new Vector<Integer>();
        evaluateRunLength(expr, runLengths, prio);    // only there to generate runLengths data
        MatchObject mo1, mo2;
        if (expr.size() == 0) {
            stack.push(evaluateGetAll());
        } else {
            for (int i = 0; i < expr.size(); i++) {
                if (expr.get(i) instanceof byte[]) {
                    // The highest priority comes first, the same order in which evaluateRunLength
                    // queued the lengths.
                    mo1 = evaluatePattern(bytePrefix(prio, (byte[])expr.get(i)), startRunLength, totalRunLength);
                    startRunLength += runLengths.remove(0).intValue();
                    for (int j = prio-1; j > 0; j--) {
                        mo2 = evaluatePattern(bytePrefix(j, (byte[])expr.get(i)), startRunLength, totalRunLength);
                        startRunLength += runLengths.remove(0).intValue();
                        mo1.orWith(mo2);
                    }
                    stack.push(mo1);
                } else {
                    char ch = ((String)(expr.get(i))).charAt(0);
                    if (ch == '&') {
                        mo1 = stack.pop();
                        mo2 = stack.pop();
                        mo1.andWith(mo2);
                        stack.push(mo1);
                    } else if (ch == '|') {
                        mo1 = stack.pop();
                        mo2 = stack.pop();
                        mo1.orWith(mo2);
                        stack.push(mo1);
                    } else if (ch == '!') {
                        mo1 = stack.pop();
                        mo1.negate();
                        stack.push(mo1);
                    }
                }
            }
        }
        return (stack.pop());
    }
    private int evaluateRunLength(Vector<Object> expr, Vector<Integer> runLengths, int prio) {
        int i, total, runLength;
        for (i = 0, total = 0; i < expr.size(); i++) {
            if (expr.get(i) instanceof byte[]) {
                for (int j = prio; j > 0; j--) {
                    runLength = getRunLength(bytePrefix(j, (byte[])expr.get(i)));
                    total += runLength;
                    if (runLengths != null) {
                        runLengths.add(new Integer(runLength));
                    }
                }
            }
        }
        return total;
    }
    /**
     * Sets every address from 0 to maxDoc-1.
     */
    private MatchObject evaluateGetAll() {
        MatchObject mo = new MatchObject(maxDoc);
        for (int i = 0; i < maxDoc; i++)
            mo.set(i);
        return mo;
    }

    // Evaluate an expression which is just a byte array.
    // Using find(...) to get to what is potentially the right spot in the index.
    private int evaluatePatternOne(byte[] pattern) {
        // find treats wildcards as literal bytes here, so only that one entry is tested with
        // match; -1 means no match.
        int result;
        Entry entry = find(pattern);
        if (match(pattern, entry.word)) {
            result = entry.addr;
        } else {
            result = -1;
        }
        return result;
    }

    // Check if a candidate matches a pattern.
    private boolean match(byte[] pattern, byte[] cand) {
        return recMatch(pattern, cand, 0, 0);
    }
    /**
     * Matches pattern from pi against cand from ci. Literal bytes are consumed in the loop, while
     * wildcards recurse: '?' skips one byte, '*' tries every rest start from ci to the end, and
     * '+' starts from ci+1. "a+c" matches "abbc" but not "ac".
     */
    private boolean recMatch(byte[] pattern, byte[] cand, int pi, int ci) {
        boolean result = true;
        int pl = pattern.length;
        int cl = cand.length;
        while (pi < pl) {
            if (pattern[pi] == '?') {
                return recMatch(pattern, cand, pi+1, ci+1);
            }
            if (pattern[pi] == '*') {
                while (ci <= cl) {
                    if (recMatch(pattern, cand, pi+1, ci))
                        return true;
                    ci++;
                }
                return false; // did not find a match
            }
            if (pattern[pi] == '+') {
                ci++;
                while (ci <= cl) {
                    if (recMatch(pattern, cand, pi+1, ci))
                        return true;
                    ci++;
                }
                return false; // did not find a match
            }
            if (ci >= cl || cand[ci] != pattern[pi]) {
                result = false;
                break;
            }
            pi++;
            ci++;
        }
        // ci must land exactly on the end; a '?' past the last byte is rejected here as well.
        if (ci != cl)
            result = false;
        return result;
    }

    // Compress the result MatchObject's.
    private MatchObject[] compressMatchObjects(Vector<MatchObject> mos, boolean removeEmpty) {
        // In list order, each later set loses the addresses of all earlier sets through
        // andWithNot; {1,2},{2,3} become {1,2},{3}.
        int first;
        int second;
        MatchObject mo1, mo2;
        for (first = 0; first < mos.size(); first++) {
            mo1 = mos.get(first);
            for (second = first+1; second < mos.size(); second++) {
                mo2 = mos.get(second);
                mo2.andWithNot(mo1);
            }
        }
        if (removeEmpty) {
            first = 0;
            while (first < mos.size()) {
                if (mos.get(first).size() == 0) {
                    mos.remove(first);
                } else {
                    first++;
                }
            }
        }
        MatchObject[] mor = new MatchObject[mos.size()];
        for (first = 0; first < mos.size(); first++) {
            mor[first] = mos.get(first);
        }
        return mor;
    }

    // All data read from the index comes from the 'comp' chunk.
    private int readCompInt(int offset) {
        // Big-endian: bytes 00 00 01 02 give 258.
        byte[] b = readCompBytes(offset, 4);
        int res = 0;
        for (int i = 0; i < 4; i++) {
            res <<= 8;
            res += b[i] & 0xff;
        }
        return res;
    }
    /**
     * Offsets are relative to compBase.
     */
    private byte readCompByte(int offset) {
        return database.getStore(compBase + offset);
    }
    private byte[] readCompBytes(int offset, int len) {
        return database.getStore(compBase + offset, len);
    }
}
