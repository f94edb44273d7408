package emp.hbu.daka;

import android.graphics.Paint;

public class Word {

	public Paint font;
	public int style;    // see ParseText.CL_*
	public int pos;      // word position in parsable text
	public boolean inReference;
	public boolean isSpace;
	public boolean isSoftHyphenated;
	public boolean isMarked;
	public int x;            // x position of the word (char) in the line
	public int y;
	public int width;    // complete width, including trailing space
	public int line;     // logical number of line (in first section starting with 1)
	public String str; 

	/**
	 * Field-by-field copy: font and str are shared with the original, and any new field must be
	 * added here.
	 */
	public Word getCopy() {
		Word newWord = new Word();
		newWord.font = this.font;
		newWord.style = this.style; 
		newWord.pos = this.pos;
		newWord.inReference = this.inReference;
		newWord.isSpace = this.isSpace;
		newWord.isSoftHyphenated = this.isSoftHyphenated;
		newWord.isMarked = this.isMarked;
		newWord.x = this.x;
		newWord.y = this.y;
		newWord.width = this.width;
		newWord.line = this.line;
		newWord.str = this.str;
		return newWord;
	}

}
