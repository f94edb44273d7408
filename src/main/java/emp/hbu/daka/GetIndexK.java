/*
 * Finds documents whose indexed words lie at a given edit distance from a query, using a tree of
 * words stored in Database from offset compBase. getClosestMatch encodes the query one byte per
 * char and calls getMatch, which raises the distance until something matches and then also
 * collects the next distance. getMatchRec walks nodes from offset 0 and follows only links whose
 * distance byte lies within matchDist of the current word's distance. Because levenshtein reuses
 * one shared matrix, getMatch is synchronized.
 */
package emp.hbu.daka;

public class GetIndexK {
    
    private Main main;
    private Database database;
    private int compBase;
    private int maxDoc;
    
    /**
     * Shared matrix; row 0 and column 0 hold 0..127 and are never overwritten, so target and word
     * may each have at most 127 bytes.
     */
    private int[][] levenshteinDiff;
    
    public GetIndexK(Main main, Database database, int compBase, int maxDoc) {
        this.main = main;
        this.database = database;
        this.maxDoc = maxDoc;
        this.compBase = compBase;
        
        levenshteinDiff = new int[128][128];
        for (int i=0; i<128; i++)
            levenshteinDiff[0][i] = i;
        for (int i=0; i<128; i++)
            levenshteinDiff[i][0] = i;
    }
    
    
    public MatchObject[] getClosestMatch(String query) {
        byte[] btarget = getBytes(query);
        return getMatch(btarget);
    }
    
    
    /**
     * res[0] gets documents at the smallest distance i that yields any match, trying 1 up to
     * target.length-1, capped at 100. res[1] then gets those at distance i+1, capped so both
     * together stay at 100. If no distance matches, i ends at target.length.
     */
    private synchronized MatchObject[] getMatch(byte[] target) {
        
        MatchObject[] res = new MatchObject[] {
                new MatchObject(maxDoc),
                new MatchObject(maxDoc) };
        
        int i = 1;
        
        for ( ; i<target.length; i++) {
            getMatchRec(target,res[0],i,0,0,100,100);
            if (res[0].size() != 0) break;
        }
        
        if (res[0].size() < 100) {
            getMatchRec(target,res[1],i+1,0,0,100,100-res[0].size());
        }
        
        return res;
    }
    
    
    /**
     * Node layout: a length byte, the word bytes, a document-count byte, 3-byte document numbers,
     * a link-count byte, then 4-byte links made of a distance byte and a 3-byte node offset. Only
     * documents of words at exactly matchDist are added. Returns false once maxMatches is reached
     * or main.continueThis refuses, and that false unwinds the whole search.
     */
    private boolean getMatchRec(byte[] target, MatchObject res, int matchDist, int pos, int percent1, int percent2, int maxMatches) {
        
        int k;
        
        int wlen = readCompByte(pos);
        pos++;
        byte[] word = readCompBytes(pos,wlen);
        pos += wlen;
        
        int dist = levenshtein(target,word);
        
        // get document list
        int docCnt = readCompByte(pos);
        pos++;
        
        if (dist == matchDist) {
            for (k=0; k<docCnt; k++) {
                int docNr = readCompInt3(pos);
                pos += 3;
                res.set(docNr);
                if (res.size() >= maxMatches) return false;
            }
        }
        else
            pos += 3*docCnt;
            
        // recurse down
        int linkLen = readCompByte(pos);
        pos++;
        
        int p = pos;
        int subCnt = 0;
        
        for (k=0; k<linkLen; k++) {
            int step = readCompByte(pos);
            // This first pass only counts the links the second pass will follow, so the percent
            // range can be shared among them.
            if (dist-matchDist <= step && step <= dist+matchDist) subCnt++;
            pos += 4;
        }
        
        // The percent range is split evenly among followed children: 0..100 with 3 children gives
        // step 33, so they get 0-33, 33-66 and 66-99.
        int step = (subCnt != 0 ? (percent2-percent1)/subCnt : 0);
        int pc1 = percent1;
        
        for (k=0; k<linkLen; k++) {
            int skip = readCompByte(p);
            p++;
            int adr = readCompInt3(p);
            p += 3;
            int pc2 = pc1+step;
            if (dist-matchDist <= skip && skip <= dist+matchDist) {
                if (step != 0) {
                    // The first followed child gets no continueThis check; each later one reports
                    // its starting percent and aborts the search if refused.
                    if (pc1 != percent1) {
                        if (!main.continueThis(pc1)) return false;
                    }
                }
                if (!getMatchRec(target,res,matchDist,adr,pc1,pc2,maxMatches))
                    return false;
                pc1 += step;
            }
        }
        return true;
    }
    
    
    /**
     * Insert, delete, substitute and swapping two adjacent bytes each cost 1, so "ab" to "ba" is
     * 1.
     */
    private int levenshtein(byte[] target, byte[] word) {
        
        int[][] diff = levenshteinDiff;
        int cost;
        int k, z;
        
        for (k=1 ; k <= target.length; k++) {
            for (z=1; z<=word.length; z++) {
                cost = (word[z-1] == target[k-1] ? 0 : 1);
                diff[k][z] = Math.min(
                    Math.min(diff[k][z-1] + 1,
                             diff[k-1][z] + 1),
                             diff[k-1][z-1] + cost);
                if ((z > 1) && (k > 1) &&
                    (word[z-1] == target[k-2]) &&
                    (word[z-2] == target[k-1]))
                        diff[k][z] = Math.min(diff[k][z],diff[k-2][z-2]+1);
            }
        }
        return diff[target.length][word.length];
    }
    
    
    private byte[] getBytes(String s) {
        byte[] bs = null;
        try { bs = s.getBytes("ISO8859_1"); } catch (Exception e) { }
        return bs;
    }
    
    
    private int readCompInt(int pos) {
        byte[] b = readCompBytes(pos,4);
        int res = 0;
        for (int i=0; i<4; i++) {
            res = res << 8;
            res += 0xff & b[i];
        }
        return res;
    }
    
    
    private int readCompInt3(int pos) {
        byte[] b = readCompBytes(pos,3);
        int res = 0;
        for (int i=0; i<3; i++) {
            res = res << 8;
            res += 0xff & b[i];
        }
        return res;
    }
    
    
    private int readCompByte(int pos) {
        return 0xff & database.getStore(compBase+pos);
    }
    
    
    private byte[] readCompBytes(int pos, int len) {
        return database.getStore(compBase+pos,len);
    }
    
}
