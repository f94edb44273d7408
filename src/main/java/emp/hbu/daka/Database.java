/*
 * Gives byte access to a region of a RandomAccessFile, rafLength bytes long and starting at
 * rafOffset, through a cache of decoded sectors. The constructor reads an index table from the
 * region and opens the storages and indexes it lists, in a fixed order chosen by soundbase. Every
 * byte is read through getStore, which serves it from the cache or loads, decodes and caches its
 * sector first.
 */
package emp.hbu.daka;

import android.util.Log;

import java.io.RandomAccessFile;

public class Database {

    public String decompressTable[]=new String[256];

    public GetStorage aboutStorage;
    public GetStorage auxStorage;
    public GetStorage searchStorage;
    public GetStorage soundStorage;
    public GetStorage entryStorage;
    public GetIndex soundIndex;
    public GetIndexZ alphaIndex;
    public GetIndexZ searchIndex;
    public CharTable charTable;
    private RandomAccessFile raf;
    private int rafOffset;
    private int rafLength;
    private Main main;

    /**
     * Fifteen slots of 5120 bytes each; cacheUsed lists slot numbers from most to least recently
     * used, and cacheSector is -1 for an empty slot.
     */
    private final int cacheSize=5*1024;
    private final int cacheMax=15;
    private byte cache[][];
    private int cacheUsed[];
    private int cacheSector[];
    private byte rawSector[];
    private int lastSector;

    public Database(Main main,RandomAccessFile raf,int offset,int length,boolean soundbase) throws Exception {
        this.main=main;
        this.raf=raf;
        rafOffset=offset;
        rafLength=length;
        cache=new byte[cacheMax][];
        cacheSector=new int[cacheMax];
        cacheUsed=new int[cacheMax];
        for (int i=0;i<cacheMax;i++) {
            cacheUsed[i]=i;
            cacheSector[i]=-1; // none
            cache[i]=new byte[cacheSize];
        }
        rawSector=new byte[cacheSize];

        try {
            int[] index;

            synchronized (raf) {
                // Index of the final, possibly partial sector; e.g. length 10240 gives 10239/5120
                // = 1.
                lastSector=(length-1)/(cacheSize);

                // index
                raf.seek(rafOffset);
                // The region's first int is the index table's offset relative to rafOffset; the
                // table holds a count followed by that many ints.
                raf.seek(rafOffset+raf.readInt());
                index=new int[raf.readInt()];
                for (int i=0;i<index.length;i++) index[i]=raf.readInt();
            }

            // Entries are consumed in sequence, so the index table must list the parts in exactly
            // this order.
            if (soundbase) {
                int i=0;
                soundStorage=new GetStorage(this,index[i++]);
                soundIndex=new GetIndex(main,this,index[i++],soundStorage.docCount());
            } else {
                int i=0;
                auxStorage=new GetStorage(this,index[i++]);
                entryStorage=new GetStorage(this,index[i++]);
                searchStorage=new GetStorage(this,index[i++]);
                alphaIndex=new GetIndexZ(main,this,index[i++],entryStorage.docCount());
                searchIndex=new GetIndexZ(main,this,index[i++],searchStorage.docCount());
                charTable=new CharTable(auxStorage.getBytes(0));
                makeDecompressTable(auxStorage.getBytes(1),auxStorage.getBytes(2));
            }
        } catch(Exception e) {
            Log.i("TEST>>","exception: "+main.exception(e));
            throw e;
        }
    }

    /**
     * Each byte in gramBytes maps to itself as a one-character string, and each pair in
     * digramBytes takes the lowest code that is still empty. E.g. if only codes 0 and 5 are free,
     * the first pair gets 0 and the second gets 5. More pairs than free codes push j past 255,
     * which throws.
     */
    private void makeDecompressTable(byte gramBytes[],byte digramBytes[]) throws Exception {
        for (int i=0;i<256;i++) {
            decompressTable[i]="";
        }
        for (int i=0;i<gramBytes.length;i++) {
            decompressTable[gramBytes[i]&255]=new String(gramBytes,i,1,"ISO-8859-1");
        }
        int j=0;
        for (int i=0;i<digramBytes.length;i+=2) {
            while (!decompressTable[j].equals("")) j++;
            decompressTable[j]=new String(digramBytes,i,2,"ISO-8859-1");
        }
    }

    public synchronized void close() {
        try {
            raf.close();
        } catch (Exception e) {
        }
    }

    public synchronized int getLength() {
        return rafLength;
    }

    public synchronized byte[] getStore(int offset,int length) {
        byte[] res=new byte[length];
        for (int i=0;i<length;i++) res[i]=getStore(offset+i);
        return res;
    }

    public synchronized byte getStore(int offset) {
        // E.g. offset 12000 gives sector 2, position 1760.
        int sector=offset/(cacheSize);
        int pos=offset%(cacheSize);

        for (int i=0;i<cacheMax;i++) {
            int j=cacheUsed[i];
            if (cacheSector[j]==sector) {
                // move to top
                if (i>0) {
                    while (i>0) {
                        cacheUsed[i]=cacheUsed[i-1];
                        i--;
                    }
                    cacheUsed[i]=j;
                }
                return cache[j][pos];
            }
        }
        // not in cache, use least recently used (at end of list)
        int i=cacheMax-1;
        int j=cacheUsed[i];
        try {
            synchronized (raf) {
                raf.seek(sector*(cacheSize)+rafOffset);
                // The last sector is shorter, so only the bytes left in the region are read.
                if (sector==lastSector) {
                    raf.read(rawSector,0,rafLength-(sector*(cacheSize)));
                } else {
                    raf.readFully(rawSector);
                }
            }
            // Decoding is seeded with the sector's offset within the region, so the same bytes
            // decode differently at a different offset.
            Decode.decode(sector*(cacheSize),cacheSize,rawSector,cache[j]);
            cacheSector[j]=sector; // mark as now assigned to sector
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // move to top
        if (i>0) {
            while (i>0) {
                cacheUsed[i]=cacheUsed[i-1];
                i--;
            }
            cacheUsed[i]=j;
        }
        return cache[j][pos];
    }
}
