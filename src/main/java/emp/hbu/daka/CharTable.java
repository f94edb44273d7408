/*
 * Builds per-character lookup tables from a text definition and uses them to turn strings into
 * normalised and sort-order forms. The definition's first line is skipped, and each later line
 * gives a character position, a 0/1 word flag and four quoted strings: norm, order1, order2 and
 * order3. Positions below 256 fill direct-indexed arrays, while higher positions go into parallel
 * arrays that are searched linearly. The mapping methods replace each character with its string,
 * so one character may become several characters or none.
 */
package emp.hbu.daka;

import java.io.RandomAccessFile;
import java.util.ArrayList;

public class CharTable {
    public class CharDef {
        int pos;
        boolean isWord;
        String norm;
        String order1;
        String order2;
        String order3;
    }

    /**
     * Parse cursor over defBuffer: defPos is the next byte to read, and defLine is the line number
     * reported by defError.
     */
    private int defLine;
    private int defLength;
    private int defPos;
    private byte[] defBuffer;

    private ArrayList<CharDef> charDef;
    /**
     * Direct tables for positions 0-255; a position with no definition line keeps false or the
     * empty string, so it maps to nothing.
     */
    private boolean[] isWordArr=new boolean[256];
    private String[] norm=new String[256];
    private String[] order1=new String[256];
    private String[] order2=new String[256];
    private String[] order3=new String[256];

    /**
     * Parallel arrays in file order for positions of 256 and above; extraNdx[k] names the position
     * whose values sit at index k, and lookups stop at the first match.
     */
    private int[] extraNdx;
    private boolean[] isWordValue;
    private String[] normValue;
    private String[] order1Value;
    private String[] order2Value;
    private String[] order3Value;

    public CharTable(String filePath) throws Exception {
        RandomAccessFile raf=new RandomAccessFile(filePath,"r");
        byte[] buffer;
        try {
            buffer=new byte[(int)raf.length()];
            raf.readFully(buffer);
        } finally {
            raf.close();
        }
        initialise(buffer);
    }
    public CharTable(byte[] buffer) throws Exception {
        initialise(buffer);
    }

    /**
     * A malformed line throws with its line number; running off the end of the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    private void initialise(byte[] buffer) throws Exception {
        defBuffer=buffer;
        charDef=new ArrayList<CharDef>();
        for (int i=0;i<256;i++) {
            isWordArr[i]=false;
            norm[i]="";
            order1[i]="";
            order2[i]="";
            order3[i]="";
        }
        defLine=1;
        defLength=buffer.length;
        defPos=0;
        // Skips the header line and any blank lines after it.
        defSkipTo("\n");
        defSkip("\n");
        while (defPos<defLength) defReadLine();

        // Entries below 256 are copied out and removed; i advances only past extras, so afterwards
        // charDef holds just the extras in file order. A later line for the same low position
        // overwrites an earlier one.
        for (int i=0;i<charDef.size();/**/) {
            CharDef cdef=charDef.get(i);
            if (cdef.pos >= 256) { // extras
                i++;
            } else {
                isWordArr[cdef.pos]=cdef.isWord;
                norm[cdef.pos]=cdef.norm;
                order1[cdef.pos]=cdef.order1;
                order2[cdef.pos]=cdef.order2;
                order3[cdef.pos]=cdef.order3;
                charDef.remove(i);
            }
        }

        extraNdx=new int[charDef.size()];
        isWordValue=new boolean[charDef.size()];
        normValue=new String[charDef.size()];
        order1Value=new String[charDef.size()];
        order2Value=new String[charDef.size()];
        order3Value=new String[charDef.size()];

        for (int i=0;i<charDef.size();i++) {
            CharDef cdef=charDef.get(i);
            extraNdx[i]=cdef.pos;
            isWordValue[i]=cdef.isWord;
            normValue[i]=cdef.norm;
            order1Value[i]=cdef.order1;
            order2Value[i]=cdef.order2;
            order3Value[i]=cdef.order3;
        }
    }

    /**
     * Low characters without a line add the empty default, and extras without a line add nothing,
     * so both disappear from the result.
     */
    public String normalise(String text) {
        String res="";
        for (int i=0;i<text.length();i++) {
            int j=text.charAt(i);
            if (j>=256) {
                for (int k=0;k<extraNdx.length;k++) {
                    if (extraNdx[k]==j) {
                        res+=normValue[k];
                        break;
                    }
                }
            } else {
                res+=norm[j];
            }
        }
        return res;
    }

    public String normalise(char ch) {
        String res="";
        int j=ch;
        if (j>=256) {
            for (int k=0;k<extraNdx.length;k++) {
                if (extraNdx[k]==j) {
                    res+=normValue[k];
                    return res;
                }
            }
        } else {
            res+=norm[j];
        }
        return res;
    }

    public String order(String text) {
        String res="";
        for (int i=0;i<text.length();i++) {
            int j=text.charAt(i);
            if (j>=256) {
                for (int k=0;k<extraNdx.length;k++) {
                    if (extraNdx[k]==j) {
                        res+=order1Value[k];
                        break;
                    }
                }
            } else {
                res+=order1[j];
            }
        }
        return res;
    }

    /**
     * Builds all three keys in one pass and joins them with tabs, e.g. "ab" gives
     * order1[a]+order1[b], TAB, order2[a]+order2[b], TAB, order3[a]+order3[b].
     */
    public String fullOrder(String text) {
        String res1="";
        String res2="";
        String res3="";
        for (int i=0;i<text.length();i++) {
            int j=text.charAt(i);
            if (j>=256) {
                for (int k=0;k<extraNdx.length;k++) {
                    if (extraNdx[k]==j) {
                        res1+=order1Value[k];
                        res2+=order2Value[k];
                        res3+=order3Value[k];
                        break;
                    }
                }
            } else {
                res1+=order1[j];
                res2+=order2[j];
                res3+=order3[j];
            }
        }
        return res1+"\t"+res2+"\t"+res3;
    }

    public boolean isWord(char ch) {
        int i=ch;
        if (i>=256) {
            for (int j=0;j<extraNdx.length;j++) {
                if (extraNdx[j]==i) {
                    return isWordValue[j];
                }
            }
            return false;
        } else {
            return isWordArr[i];
        }
    }

    /**
     * Also accepts the wildcard characters ?, * and +.
     */
    public boolean isWordOrWild(char ch) {
        return isWord(ch)||(-1!="?*+".indexOf(ch));
    }

    // ================ utility methods for reading a definiton file

    private void defSkip(String match) throws Exception {
        // Consumes characters found in match and stops before the first other one, undoing the
        // line count if that character was a newline.
        while (defPos!=defLength) {
            char ch=defReadChar();
            if (ch=='\n') defLine++;
            if (match.indexOf(ch)==-1) {
                defPos--;
                if (ch=='\n') defLine--;
                break;
            }
        }
    }

    /**
     * Consumes up to, but not including, the first character in match; at the end of the buffer it
     * simply stops.
     */
    private void defSkipTo(String match) throws Exception {
        while (defPos!=defLength) {
            char ch=defReadChar();
            if (ch=='\n') defLine++;
            if (match.indexOf(ch)!=-1) {
                defPos--;
                if (ch=='\n') defLine--;
                break;
            }
        }
    }

    private void defError(String err) throws Exception {
        throw new Exception("Error in line: "+defLine+". "+err);
    }

    /**
     * Fields may be separated by tabs or spaces, and anything after the order3 string up to the
     * newline is ignored.
     */
    private void defReadLine() throws Exception {
        CharDef cdef=new CharDef();
        defSkip("\r\n\t ");
        cdef.pos=defReadPos(); defSkip("\t ");
        cdef.isWord=defReadBoolean(); defSkip("\t ");
        cdef.norm=defReadString(); defSkip("\t ");
        cdef.order1=defReadString(); defSkip("\t ");
        cdef.order2=defReadString(); defSkip("\t ");
        cdef.order3=defReadString(); defSkipTo("\n"); defSkip("\n");
        charDef.add(cdef);
    }

    private int defReadPos() throws Exception {
        String hexString="";
        char ch=defReadChar();
        if (ch=='\\') {
            if (defReadChar()!='u') defError("u expected");
            for (int j=0;j<4;j++) hexString+=defReadChar();
            return Integer.parseInt(hexString,16);
        } else {
            return ch;
        }
    }

    private boolean defReadBoolean() throws Exception {
        char ch=defReadChar();
        if (-1==("01").indexOf(ch)) defError("0 or 1 expected");
        return ch=='1';
    }

    /**
     * There are no escapes, so the value ends at the next quote and cannot contain one.
     */
    private String defReadString() throws Exception {
        String value="";
        char ch;
        ch=defReadChar();
        if (ch!='"') defError("\" expected");
        while (true) {
            ch=defReadChar();
            if ('"'==ch) break;
            value+=ch;
        }
        return value;
    }

    private char defReadChar() {
        // Masking with 255 reads the buffer one byte per character, giving values 0-255.
        return (char)(defBuffer[defPos++]&255);
    }
}
