/*
 * Reads documents from a store in Database at offset compBase. The int at offset 0 gives
 * indexBase, where a document count is followed by a table of 4-byte big-endian offsets, and
 * document n spans from table entry n+1 to entry n+2. Public getters check the number with
 * checkDocNr, slice out the bytes, and return them raw, as UTF-8 text or as point outlines, giving
 * null on any failure.
 */
package emp.hbu.daka;

import java.util.Vector;

public class GetStorage {
    
    private Database database;
    private int compBase;
    private int indexBase;
    private int maxDoc;
    
    
    public GetStorage(Database database, int compBase) {
        this.database = database;
        this.compBase = compBase;
        indexBase = readCompInt(0);
        // maxDoc caches the count; docCount rereads the same int each time.
        maxDoc = readCompInt(indexBase);
    }
    
    
    public int docCount() {
        return readCompInt(indexBase);
    }
    
    
    public byte[] getBytes(int docNr) {
        byte[] bs = null;
        
        try {
            checkDocNr(docNr);
            // For docNr 0 these are the ints at indexBase+4 and indexBase+8; the offsets are
            // relative to compBase.
            int pos1 = readCompInt(indexBase+4*(docNr+1));
            int pos2 = readCompInt(indexBase+4*(docNr+2));
            bs = readCompBytes(pos1,pos2-pos1);
        }
        catch (Exception e) { }
        return bs;
    }
    
    
    public byte[] getBytes(int docNr, int pos, int len) {
        byte[] bs = null;
        try {
            checkDocNr(docNr);
            int pos1 = readCompInt(indexBase+4*(docNr+1));
            int pos2 = readCompInt(indexBase+4*(docNr+2));
            // Slices must stay inside the document: for a 10-byte document, pos 8 with len 3 gives
            // null.
            if (pos < 0 || len < 0 || pos+len > pos2-pos1) return null;
            bs = readCompBytes(pos1+pos,len);
        }
        catch (Exception e) { }
        return bs;
    }
    
    
    public String getUtf(int docNr) {
        String s = null;
        try {
            s = new String(getBytes(docNr),"UTF8");
        }
        catch (Exception e) { }
        return s;
    }
    
    public String getUtf(String str, int docNr) {
        String s = null;
        try {
            s = str+new String(getBytes(docNr),"UTF8");
        }
        catch (Exception e) { }
        return s;
    }
    
    /**
     * cnt is clamped to the documents left: with maxDoc 10, docNr 8 and cnt 5, only documents 8
     * and 9 are appended to str. Any failure returns null rather than a partial string.
     */
    public String getUtf(String str, int docNr, int cnt) {
        String s = null;
        try {
            checkDocNr(docNr);
            cnt = Math.min(cnt,maxDoc-docNr);
            s = str;
            for (int i=0; i<cnt; i++)
                s += new String(getBytes(docNr+i),"UTF8");
        }
        catch (Exception e) { s = null; }
        return s;
    }
    
    
    // returns outline as a vector: map[segments][points]
    // each point is stored as a vector:
    //     vector[0] = x-coord of point
    //     vector[1] = y-coord of point
    
    public int[][][] getMapOutlines(int docNr) {
        
        Vector<int[][]> v = new Vector<int[][]>();
        int[] pos = new int[1];
        int pos1, pos2;
        
        try {
            checkDocNr(docNr);
            
            pos1 = readCompInt(indexBase+4*(docNr+1));
            pos2 = readCompInt(indexBase+4*(docNr+2));
            
            pos[0] = pos1;
            // pos is a one-element array so getOutlineSegment can advance this shared cursor;
            // segments are read until it reaches the document end.
            while (pos[0] < pos2)
                v.add(getOutlineSegment(pos));
            
            // convert vector to int[][][]
            int[][][] vv = new int[v.size()][][];
            for (int j=0; j<vv.length; j++)
                vv[j] = v.get(j);
            
            return vv;
        }
        catch (Exception e) { }
        return null;
    }
    
    
    private void checkDocNr(int docNr) throws Exception {
        if (docNr < 0 || maxDoc <= docNr)
            throw new Exception ("Invalid document number");
    }
    
    
    /**
     * Reads 4-byte x,y pairs until a pair whose y is 10000; that pair's x is discarded and the
     * cursor is left just after it.
     */
    private int[][] getOutlineSegment(int[] pos) {
        
        Vector<int[]> v = new Vector<int[]>();
        int x, y;
        
        while (true) {
            
            x = readCompInt(pos[0]);
            pos[0] += 4;
            
            y = readCompInt(pos[0]);
            pos[0] += 4;
            
            if (y == 10000) break;
            
            int[] p = new int[2];
            p[0] = x;
            p[1] = y;
            v.add(p);
        }
        
        int[][] m = new int[v.size()][];
        for (int i=0; i<m.length; i++)
            m[i] = v.get(i);
        
        return m;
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
    
    
    private byte[] readCompBytes(int pos, int len) {
        return database.getStore(compBase+pos,len);
    }
    
    
}
