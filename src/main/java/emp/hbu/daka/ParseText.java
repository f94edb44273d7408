package emp.hbu.daka;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.text.ParseException;

public class ParseText {

	public static final int POS_NORMAL = 0;
	public static final int POS_SUP = 1;
	public static final int POS_SUB = 2;
	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_BOLD_ITALIC = 3;

	private static final int PARSE_STOPPED = 0;
	private static final int PARSE_STOPPING = 1;
	private static final int PARSE_RUNNING = 2;
	private int parseState;

	private Main main;
	private ParseCustomer customer;
	private int width;
	private int lineHeight;
	private int indent;
	private int emptyLines = 0;
	private int initIndentStep;
	private int inset = 2;
	private int cellPadding = 10;
	private boolean wrapOn;
	private int maxLines;

	private CharTable charTable;
	private SearchExpression searchExpression;
	private GetIndexZ searchIndex;

	public Paint fontNormal;
	public Paint fontSmall;
	public Paint fontBold;
	public Paint fontBoldSmall;
	public Paint fontBoldNumber;
	public Paint fontPhonetic;
	public Paint fontItalic;
	public Paint fontItalicSmall;
	public Paint fontBoldItalic;
	public Paint fontBoldItalicSmall;
	public Paint fontSerif;
	public Paint fontSansSerif;
	public Paint fontSmallCaps;

	/**
	 * Constructor
	 * @param main
	 * @param customer
	 */
	public ParseText(Main main, ParseCustomer customer) {
		this.main = main;
		this.customer = customer;
		fontNormal = new Paint();
		fontNormal.setTypeface(Typeface.DEFAULT);
		fontNormal.setColor(Color.BLACK);
		fontNormal.setAntiAlias(true);
		fontNormal.setTextSize(20);
		fontSmall = new Paint(fontNormal);
		fontSmall.setTextSize(12);
		fontBold = new Paint(fontNormal);
		fontBold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fontBoldSmall = new Paint(fontBold);
		fontBoldSmall.setTextSize(12);
		fontBoldNumber = new Paint(fontBold);
		fontBoldNumber.setColor(Color.BLUE);
		fontPhonetic = new Paint();
		fontPhonetic.setTypeface(main.phoneticFont);
		fontPhonetic.setColor(Color.BLACK);
		fontPhonetic.setAntiAlias(true);
		fontPhonetic.setTextSize(20);
		fontItalic = new Paint(fontNormal);
		fontItalic.setTextSkewX(-0.15f);
		fontItalicSmall = new Paint(fontItalic);
		fontItalicSmall.setTextSize(12);
		fontBoldItalic = new Paint(fontBold);
		fontBoldItalic.setTextSkewX(-0.15f);
		fontBoldItalicSmall = new Paint(fontBoldItalic);
		fontBoldItalicSmall.setTextSize(12);
		fontSerif = new Paint();
		fontSerif.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
		fontSerif.setColor(Color.WHITE);
		fontSerif.setAntiAlias(true);
		fontSerif.setTextSize(18);
		fontSansSerif = new Paint(fontNormal);
		fontSansSerif.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fontSansSerif.setColor(Color.WHITE);
		fontSansSerif.setTextSize(18);
		fontSmallCaps = new Paint(fontNormal);
		fontSmallCaps.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fontSmallCaps.setColor(Color.WHITE);
		fontSmallCaps.setTextSize(12);
		wrapOn = true;
		maxLines = Integer.MAX_VALUE;
		parseState = PARSE_STOPPED;
	}

	/**
	 * Set text size.
	 * @param size
	 */
	public synchronized void setTextSize(int size) {
		float normalSize = size;
		float smallSize = 0.6f * size;
		float mediumSize = 0.9f * size;
		fontNormal.setTextSize(normalSize);
		fontBold.setTextSize(normalSize);
		fontBoldNumber.setTextSize(normalSize);
		fontPhonetic.setTextSize(normalSize);
		fontItalic.setTextSize(normalSize);
		fontBoldItalic.setTextSize(normalSize);
		fontSmall.setTextSize(smallSize);
		fontBoldSmall.setTextSize(smallSize);
		fontItalicSmall.setTextSize(smallSize);
		fontBoldItalicSmall.setTextSize(smallSize);
		fontSerif.setTextSize(mediumSize);
		fontSansSerif.setTextSize(mediumSize);
		fontSmallCaps.setTextSize(smallSize);
	}

	/**
	 * Set text color.
	 * @param color
	 */
	public synchronized void setColor(int color) {
		fontNormal.setColor(color);
		fontSmall.setColor(color);
		fontBold.setColor(color);
		fontBoldNumber.setColor(color);
		fontPhonetic.setColor(color);
		fontBoldSmall.setColor(color);
		fontItalic.setColor(color);
		fontItalicSmall.setColor(color);
		fontBoldItalic.setColor(color);
		fontBoldItalicSmall.setColor(color);
	}

	/**
	 * Set view width (in pixels).
	 * @param width
	 */
	public synchronized void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Set line height (in pixels).
	 * @param lineHeight
	 */
	public synchronized void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	/**
	 * Set indent (in pixels).
	 * @param indent
	 */
	public synchronized void setIndent(int indent) {
		this.indent = indent;
	}

	/**
	 * Get indent (in pixels).
	 * @return
	 */
	public synchronized int getIndent() {
		return indent;
	}

	/**
	 * Set number of blank lines on top of the text.
	 * @param emptyLines
	 */
	public synchronized void setEmptyLines(int emptyLines) {
		this.emptyLines = emptyLines;
	}

	/**
	 * Set initial indent step of the text.
	 * @param initIndentStep
	 */
	public synchronized void setInitIndentStep(int initIndentStep) {
		this.initIndentStep = initIndentStep;
	}

	/**
	 * Set inset from left edge.
	 * @param inset
	 */
	public synchronized void setInset(int inset) {
		this.inset = inset;
	}

	/**
	 * Get inset from left edge.
	 * @return
	 */
	public synchronized int getInset() {
		return inset;
	}

	/**
	 * Set newline wrap on.
	 * @param wrapOn
	 */
	public synchronized void setWrapOn(boolean wrapOn) {
		this.wrapOn = wrapOn;
	}

	/**
	 * Set max number of view lines.
	 * @param maxLines
	 */
	public synchronized void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	/**
	 * Set search expression.
	 * @param searchExpression
	 * @param charTable
	 * @param searchIndex
	 */
	public synchronized void setSearchExpression(SearchExpression searchExpression, CharTable charTable, GetIndexZ searchIndex) {
		this.searchExpression = searchExpression;
		this.charTable = charTable;
		this.searchIndex = searchIndex;
	}

	/**
	 * Parse string asynchronously.
	 * @param sb
	 * @param foldstate
	 */
	public synchronized void parseAsync(final StringBuffer sb, final MatchObject foldstate) {
		Paragraph par;
		try {
			while (parseState != PARSE_STOPPED) {
				parseState = PARSE_STOPPING;
				wait();
			}
		} catch (Exception e) {
		}
		if (sb.length() < 1000) {
			// parse directly in calling thread
			try {
				par = parseDirect(sb, foldstate);
				customer.setParseResult(par);
			} catch (ParseException e) {
			}
		} else {
			// start background thread
			Thread thread = new Thread() {
				public void run() {
					Paragraph par = null;
					try {
						par = parseDirect(sb, foldstate);
					} catch (ParseException e) {
					}
					synchronized(ParseText.this) {
						if (parseState == PARSE_RUNNING) {
							customer.setParseResult(par);
						}
						parseState = PARSE_STOPPED;
						ParseText.this.notify();
					}
				}
			};
			parseState = PARSE_RUNNING;
			thread.start();
		}
	}

	/**
	 * Parse full article synchronously.
	 * @param sb
	 * @param foldstate
	 */
	public Paragraph parseSync(final StringBuffer sb, final MatchObject foldstate) {
		Paragraph par = null;
		try {
			par = parseDirect(sb, foldstate);
		} catch (ParseException e) {
		}
		return par;
	}

	/**
	 * Interrupt ongoing parsing.
	 */
	private synchronized void interruptParse() throws ParseException {
		if (parseState == PARSE_STOPPING) throw new ParseException("x", 0);
	}

	/**
	 * Add word to paragraph.
	 * Check for every 100th word whether parsing has been interrupted.
	 * @param par
	 * @param word
	 */
	private void addWord(Paragraph par, Word word) throws ParseException {
		if ((par.words.size() % 100) == 0) interruptParse();
		par.words.add(word);
	}

	/**
	 * Parse string directly.
	 * @param sb
	 * @param foldstate
	 * @return
	 * @throws ParseException
	 */
	private Paragraph parseDirect(StringBuffer sb, MatchObject foldstate) throws ParseException {
		Paragraph par = new Paragraph();
		par.foldstate = (foldstate == null) ? new MatchObject(countFoldstates(sb)) : foldstate;
		parseRec(sb, 0, sb.length(), POS_NORMAL, STYLE_NORMAL, 0, false, false, par);
	    if (wrapOn) layoutWrapped(par);
	    else layoutUnWrapped(par);
		setLines(par);
		if (searchExpression != null) markMatch(par);
		for (int i = 0; i < par.popups.size(); i++) {
			layoutWrapped(par.popups.get(i).par);
			setLines(par.popups.get(i).par);
		}
		return par;
	}

	/**
	 * Count number of foldstates in sb.
	 * @param sb
	 * @return
	 */
	private int countFoldstates(StringBuffer sb) {
		int k = 0;
		int i = sb.indexOf("{f");
		while (i != -1) {
			k++;
			i = sb.indexOf("{f", i+1);
		}
		return k;
	}

	/**
	 * Parse substring recursively.
	 * @param sb
	 * @param start
	 * @param stop
	 * @param pos
	 * @param style
	 * @param color
	 * @param inRef
	 * @param inTable
	 * @param par
	 */
	private void parseRec(StringBuffer sb, int start, int stop, int pos, int style, int color, boolean inRef, boolean inTable, Paragraph par)
			throws ParseException {
		int cur = start;
		while (cur < stop) {
			int i;
			// look for {.} or end of string
			i = cur;
			while (i < stop && sb.charAt(i) != '{') ++i;
			if (i > cur) {
				parseWords(sb, cur, i, pos, style, color, inRef, inTable, par);
				cur = i;
			}
			if (i < stop) {
				// found {.}
				i = cur;
				int k = 0;
				while (true) {
					// look for matching }
					if (sb.charAt(i) == '{') ++k;
					if (sb.charAt(i) == '}') {
						--k;
						if (k == 0) break;
					}
					++i;
				}
				switch (sb.charAt(cur + 1)) {
				case 'u':
					// {u...}
					parseRec(sb, cur + 2, i, POS_SUP, style, color, inRef, inTable, par);
					break;
				case 'd':
					// {d...}
					parseRec(sb, cur + 2, i, POS_SUB, style, color, inRef, inTable, par);
					break;
				case 'b':
					// {b...}
					parseRec(sb, cur + 2, i, pos, STYLE_BOLD, color, inRef, inTable, par);
					break;
				case 'i':
					// {i...}
					parseRec(sb, cur + 2, i, pos, STYLE_ITALIC, color, inRef, inTable, par);
					break;
				case 'j':
					// {j...}
					parseRec(sb, cur + 2, i, pos, STYLE_BOLD_ITALIC, color, inRef, inTable, par);
					break;
				case 'q':
					// {q...}
					parseRec(sb, cur + 3, i, pos, style, Integer.parseInt(sb.substring(cur + 2, cur + 3)), inRef, inTable, par);
					break;
				case 'a':
					// {a...}
					Action action = new Action();
					// find location of underscore
					int idx = i - 1;
					while (sb.charAt(idx) != '_') idx--;
					action.target = sb.substring(cur + 2, idx);
					action.firstWord = par.words.size();
					parseRec(sb, idx + 1, i, pos, style, color, sb.charAt(cur + 2) == '1', inTable, par);
					action.lastWord = par.words.size();
					par.actions.add(action);
					break;
				case 'p':
					// {p...}
					int idx2 = cur + 2;
					while (sb.charAt(idx2) != '_') idx2++;
					Popup popup = new Popup();
					popup.firstWord = par.words.size();
					parseRec(sb, cur + 2, idx2, pos, style, color, inRef, inTable, par);
					popup.lastWord = par.words.size();
					Paragraph subpar = new Paragraph();
					parseRec(sb, idx2 + 1, i, pos, style, color, false, inTable, subpar);
					popup.par = subpar;
					par.popups.add(popup);
					break;
				case 'm':
					// {m...}
					Newline newline = new Newline();
					newline.firstWord = par.words.size();
					newline.indent = Integer.parseInt(sb.substring(cur + 2, i));
					par.newlines.add(newline);
					break;
				case 'n':
					// {n...}
					Tabulator tab = new Tabulator();
					tab.firstWord = par.words.size();
					tab.indent = Integer.parseInt(sb.substring(cur + 2, i));
					par.tabs.add(tab);
					break;
				case 'r':
					// {r}
					Ruler ruler = new Ruler();
					ruler.firstWord = par.words.size();
					par.rulers.add(ruler);
					break;
    			case 's':
    				// {s...}
    				parseTable(sb, cur + 2, i, pos, style, color, inRef, par);
    				break;
    			case 't':
    				// {t...}
    				Target target = new Target();
    				target.id = Integer.parseInt(sb.substring(cur + 2, i));
    				target.firstWord = par.words.size();
    				par.targets.add(target);
    				break;
				case 'f':
					// {f...}
					int j = cur + 2;
					while (sb.charAt(j) != '{') ++j;
					int foldid = Integer.parseInt(sb.substring(cur + 2, j));
					int j0 = j;
					int k0 = j + 1;
					k = 0;
					while (true) {
						// look for matching }
						if (sb.charAt(k0) == '}') {
							if (k == 0) {
								++k0;
								break;
							}
							--k;
						}
						if (sb.charAt(k0) == '{') ++k;
						++k0;
					}
					if (par.foldstate.test(foldid)) {
						// unfolded
						parseRec(sb, k0 + 1, i - 1, pos, style, color, inRef, inTable, par);
					} else {
						// folded
						parseRec(sb, j0 + 1, k0 - 1, pos, style, color, inRef, inTable, par);
					}
					break;
				case 'c':
	    			// {c...}
					parseSpecChar(sb, cur + 2, i, pos, STYLE_BOLD, inRef, par);
					break;
				}
				cur = i + 1;
			}
		}
	}

	/**
	 * Parse table (case {s...})
	 * @param sb
	 * @param start
	 * @param stop
	 * @param pos
	 * @param style
	 * @param color
	 * @param inRef
	 * @param par
	 */
	private void parseTable(StringBuffer sb, int start, int stop, int pos, int style, int color, boolean inRef, Paragraph par)
			throws ParseException {
		int i;
		Table table = new Table();
		par.tables.add(table);
		table.firstWord = par.words.size();
        int cur = start;
        while (cur != stop) {
        	cur = sb.indexOf("{m0}", cur) + 4;
        	i = sb.indexOf("{m0}", cur);
        	if (i == -1 || i > stop) i = stop;
        	parseTableRow(sb, cur, i, pos, style, color, inRef, par, table);
        	cur = i;
        }
        table.lastWord = par.words.size();
	}
	
	/**
	 * Parse table row
	 * @param sb
	 * @param start
	 * @param stop
	 * @param pos
	 * @param style
	 * @param color
	 * @param inRef
	 * @param par
	 * @param table
	 */
	private void parseTableRow(StringBuffer sb, int start, int stop, int pos, int style, int color, boolean inRef, Paragraph par, Table table)
			throws ParseException {
		int i;
        TableRow row = new TableRow();
        table.rows.add(row);
        row.firstWord = par.words.size();
        int cur = start;
        while (cur != stop) {
        	cur = sb.indexOf("{m", cur);
        	int j = sb.indexOf("}", cur);
        	int colspan = Integer.parseInt(sb.substring(cur + 2, j));
        	cur = j+1;
			i = sb.indexOf("{m", cur);
			if (i == -1 || i > stop) i = stop;
			TableCell cell = new TableCell();
			cell.firstWord = par.words.size();
			cell.colspan = colspan;
			row.cells.add(cell);
			parseRec(sb, cur, i, pos, style, color, inRef, true, par);
			cell.lastWord = par.words.size();
			getCellWidth(cell, par);
			cur = i;
        }
	}

	/**
	 * Get max and min width of a table cell
	 * @param cell
	 * @param par
	 */
	private void getCellWidth(TableCell cell, Paragraph par) {
        int curWidth;
        int minWidth = 0;
        int maxWidth = 0;
        curWidth = 0;
		for (int i = cell.firstWord; i < par.words.size(); i++) {
			Word word = par.words.elementAt(i);
			maxWidth += word.width;
			if (word.isSpace) {
				minWidth = Math.max(minWidth, curWidth);
				curWidth = 0;
			} else if (word.isSoftHyphenated) {
				curWidth += word.width + stringWidth(word.font, "-");
				minWidth = Math.max(minWidth, curWidth);
				curWidth = 0;
			} else {
				curWidth += word.width;
			}
        }
        minWidth = Math.max(minWidth, curWidth);
		cell.maxWidth = maxWidth;
		cell.minWidth = minWidth;
	}

	/**
	 * Parse special character
	 * @param sb
	 * @param start
	 * @param stop
	 * @param pos
	 * @param inRef
	 * @param par
	 */
	private void parseSpecChar(StringBuffer sb, int start, int stop, int pos, int style, boolean inRef, Paragraph par) throws ParseException {
		int charNr = Integer.parseInt(sb.substring(start, stop));
		Word word = new Word();
		word.font = (charNr == 1) ? fontSerif : fontSmallCaps;
		word.style = style;
		word.pos = pos;
		word.inReference = inRef;
		word.isSpace = false;
		word.isSoftHyphenated = false;
		word.isMarked = false;
		if (charNr == 1) {
			word.str = "\u0001";
			word.width = lineHeight;
		} else if (charNr == 2) {
			word.str = "\u0002";
			word.width = stringWidth(word.font, "[ORDFORBINDELSER]");
		} else if (charNr == 3) {
			word.str = "\u0003";
			word.width = lineHeight;
		} else if (charNr == 4) {
			word.str = "\u0004";
			word.width = lineHeight;
		} else if (charNr == 5) {
			word.str = "\u0005";
			word.width = lineHeight;
		} else if (charNr == 6) {
			word.str = "\u0006";
			word.width = 24;
		} else if (charNr == 7) {
			word.str = "\u0007";
			word.width = stringWidth(word.font, "[ETY]");
		} else if (charNr == 8) {
			word.str = "\u0008";
			word.width = stringWidth(word.font, "[SYN]");
		} else if (charNr == 9) {
			word.str = "\u0009";
			word.width = stringWidth(word.font, "[ANT]");
		}
		addWord(par, word);
	}

	/**
	 * 
	 * Find words in substring sb.subword(start, stop).
	 * Create word, set word properties, and add word to par.
	 * @param sb
	 * @param start
	 * @param stop
	 * @param pos
	 * @param inRef
	 * @param par
	 * @throws ParseException
	 */
	private void parseWords(StringBuffer sb, int start, int stop, int pos, int style, int color, boolean inRef, boolean inTable, Paragraph par)
			throws ParseException {
		int i, cur;
		boolean softhyphen;
		cur = start;
		while (cur < stop) {
			if (sb.charAt(cur) == ' ') {
				// separator, assume that it is only spaces
				i = cur;
				while (i < stop) {
					if (sb.charAt(i) != ' ') break;
					++i;
				}
				Word word = new Word();
				word.font = getFont(style, inTable ? POS_SUP : pos, color);
				word.style = style;
				word.pos = pos;
				word.inReference = inRef;
				word.isSpace = true;
				word.isSoftHyphenated = false;
				word.isMarked = false;
				word.str = curlyBrackets(sb.substring(cur, i));
				word.width = (int) word.font.getTextSize() * word.str.length() / 3;
				addWord(par, word);
				cur = i;
			} else {
				// word, which may end with a '\u00AD', or may be the last word
				i = cur;
				while (i < stop) {
					if (sb.charAt(i) == ' ') break;
					if (sb.charAt(i) == '\u00AD') break;
					++i;
				}
				if (i < stop && (sb.charAt(i) == '\u00AD')) softhyphen = true;
				else softhyphen = false;
				Word word = new Word();
				word.font = getFont(style, inTable ? POS_SUP : pos, color);
				word.style = style;
				word.pos = pos;
				word.inReference = inRef;
				word.isSpace = false;
				word.isSoftHyphenated = softhyphen;
				word.isMarked = false;
				word.str = curlyBrackets(sb.substring(cur, i));
				word.width = stringWidth(word.font, word.str);
				addWord(par, word);
				cur = i;
				if (softhyphen) ++cur;
			}
		}
	}

	/**
	 * 
	 * Map characters from 0xE800 upwards back by subtracting 0xE800.
	 * @param s
	 * @return
	 */
	private String curlyBrackets(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= 0xe800) s =
				s.substring(0, i) + new String(new char[] {(char) (s.charAt(i) - 0xe800)}) + s.substring(i + 1);
		}
		return s;
	}

	private int stringWidth(Paint font, String str) {
		Rect rect = new Rect();
		font.getTextBounds(str, 0, str.length(), rect);
		return rect.right;
	}

	private Paint getFont(int style, int pos, int color) {
		if (color == 1) return fontBoldNumber;
		if (color == 2) return fontPhonetic;
		if (pos == POS_NORMAL) {
			if (style == STYLE_NORMAL) return fontNormal;
			if (style == STYLE_BOLD) return fontBold;
			if (style == STYLE_ITALIC) return fontItalic;
			return fontBoldItalic;
		} else {
			if (style == STYLE_NORMAL) return fontSmall;
			if (style == STYLE_BOLD) return fontBoldSmall;
			if (style == STYLE_ITALIC) return fontItalicSmall;
			return fontBoldItalicSmall;
		}
	}

	private void layoutUnWrapped(Paragraph par) {
		// don't use any newlines, tabs or indent
		Line line = new Line();
		line.firstWord = 0;
		par.lines.add(line);
	    int x = inset;
		for (int i = 0; i < par.words.size(); i++) {
			Word word = par.words.elementAt(i);
			word.x = x;
			word.y = (word.pos == POS_NORMAL) ? 2 :
				(word.pos == POS_SUP) ? (int) fontSmall.getTextSize() + 2 - (int) fontNormal.getTextSize() :
				(int) fontSmall.getTextSize() / 2 + 2;
			x += word.width;
		}
	}

	/**
	 * Layout wrapped text.
	 * @param par
	 * @return par.width = max line width (in pixels)
	 * @return par.lines = number of lines
	 * @throws ParseException 
	 */
	private void layoutWrapped(Paragraph par) throws ParseException {
	    for (int i = 0; i < 1+emptyLines; i++) {
			Line line = new Line();
			line.firstWord = 0;
			par.lines.add(line);
	    }
	    int x = inset;
	    int y = lineHeight * emptyLines;
	    int indentStep = initIndentStep;
	    int lineSpan = 1;
	    int nlNdx;
	    int nlWord = 0;
	    int tabNdx;
	    int tabWord = 0;
	    int tableNdx;
	    int tableWord = 0;
	    tableNdx = 0; 
	    tabNdx = 0;
	    nlNdx = 0;
	    if (nlNdx < par.newlines.size()) nlWord = par.newlines.elementAt(nlNdx).firstWord;
	    else nlWord = Integer.MAX_VALUE;
	    if (tabNdx < par.tabs.size()) tabWord = par.tabs.elementAt(tabNdx).firstWord;
	    else tabWord = Integer.MAX_VALUE;
	    if (tableNdx < par.tables.size()) tableWord = par.tables.elementAt(tableNdx).firstWord;
	    else tableWord = Integer.MAX_VALUE;
		par.width = 0;
		for (int i = 0; i < par.words.size(); i++) {
			Word word = par.words.elementAt(i);
			while (i == tabWord || i == nlWord) {
				// 1) next newline is reached
				// 2) next tabulator is reached
				if (i == tabWord) {
					// tabulator
					if (x <= inset + par.tabs.elementAt(tabNdx).indent * indent) {
						x = inset + par.tabs.elementAt(tabNdx).indent * indent;
					}
					tabNdx++;
					if (tabNdx < par.tabs.size()) tabWord = par.tabs.elementAt(tabNdx).firstWord;
					else tabWord = Integer.MAX_VALUE;
				}
				if (i == nlWord) {
					// newline
					Line line = new Line();
					line.firstWord = i;
					for (int s = 0; s < lineSpan; s++) par.lines.add(line);
					indentStep = par.newlines.elementAt(nlNdx).indent;
					x = inset + indent * indentStep;
					y += lineHeight * lineSpan;
					if (par.lines.size() > maxLines) break; // break while loop
					nlNdx++;
					if (nlNdx < par.newlines.size()) nlWord = par.newlines.elementAt(nlNdx).firstWord;
					else nlWord = Integer.MAX_VALUE;
					lineSpan = 1;
				}
			}
			if (i == tableWord) {
				// table
				layoutTable(par, tableNdx, x, lineHeight / 2 + y);
				i = par.tables.elementAt(tableNdx).lastWord - 1;
				lineSpan = Math.max(lineSpan, par.tables.elementAt(tableNdx).lines + 1);
				x += par.tables.elementAt(tableNdx).width;
				tableNdx++;
				if (tableNdx < par.tables.size()) tableWord = par.tables.elementAt(tableNdx).firstWord;
				else tableWord = Integer.MAX_VALUE;
			} else {
				// word
				word.x = x;
				par.width = Math.max(par.width, word.x + word.width);
				word.y = (word.pos == POS_NORMAL) ? 2 :
					(word.pos == POS_SUP) ? (int) fontSmall.getTextSize() + 2 - (int) fontNormal.getTextSize() :
					(int) fontSmall.getTextSize() / 2 + 2;
				word.y += y;
				x += word.width;
				// line break
				if ((word.isSpace || word.isSoftHyphenated) &&
					i < par.words.size() - 1) {
					if (getWidthToPossibleBreak(par, i + 1, nlWord) + x > width) {
						if (word.isSoftHyphenated) word.str += "-";
						// start a new line after the space or hyphen
						Line line = new Line();
						line.firstWord = i + 1;
						for (int s = 0; s < lineSpan; s++) par.lines.add(line);
						x = inset + indent * (indentStep + 1);
						y += lineHeight * lineSpan;
						lineSpan = 1;
					}
				}
			}
			if (par.lines.size() > maxLines) {
				break;
			}
	    }
	    if (lineSpan > 1) {
	    	for (int j = 1; j < lineSpan; j++) {
		    	Line line = new Line();
		    	line.firstWord = par.words.size();
		    	par.lines.add(line);
	    	}
	    }
	    generateEllipsis(par);
	    for (int i = 0; i < par.rulers.size(); i++) {
	    	Ruler ruler = par.rulers.elementAt(i);
	    	// a ruler after the last word (end of text, or cut by maxLines) goes below the last line
	    	ruler.y = (ruler.firstWord < par.words.size()) ? par.words.elementAt(ruler.firstWord).y : y + lineHeight * lineSpan;
	    }
	}

	/**
	 * Layout a table within a word list
	 * @param par
	 * @param tableNdx
	 * @param x
	 * @param y
	 */
	private void layoutTable(Paragraph par, int tableNdx, int x, int y) {
		Table table = par.tables.elementAt(tableNdx);
		table.x = x;
		table.y = y;
		layoutTableCols(par, tableNdx, x, y);
		table.lines = 0;
		for (int i = 0; i < table.rows.size(); i++) {
			TableRow row = table.rows.elementAt(i);
			row.lines = 0;
			int c = 0;
			for (int j = 0; j < row.cells.size(); j++) {
				TableCell cell = row.cells.elementAt(j);
				cell.y = y + table.lines * lineHeight;
				int w = 0;
				for (int k = 0; k < cell.colspan; k++) {
					w += table.cols.elementAt(c).width;
					c++;
				}
				int n = layoutTableCell(par, cell, 0, y + table.lines * lineHeight, w-cellPadding*2);
				row.lines = Math.max(row.lines, n);
			}
			table.lines += row.lines;
		}
		for (int c = 0; c < table.cols.size(); c++) {
			table.cols.elementAt(c).width = 0;
		}
		for (int i = 0; i < table.rows.size(); i++) {
			TableRow row = table.rows.elementAt(i);
			int c = 0;
			for (int j = 0; j < row.cells.size(); j++) {
				TableCell cell = row.cells.elementAt(j);
				int w = 0;
				for (int k = cell.firstWord; k < cell.lastWord; k++) {
					Word word = par.words.elementAt(k);
					w = Math.max(w, word.x + word.width);
				}
				w = (w+cellPadding*2) / cell.colspan;
				for (int k = 0; k < cell.colspan; k++) {
					TableCol col = table.cols.elementAt(c+k);
					col.width = Math.max(col.width, w);
				}
				c += cell.colspan;
			}
		}
		int w = 0;
		for (int i = 0; i < table.rows.size(); i++) {
			TableRow row = table.rows.elementAt(i);
			w = 0;
			int c = 0;
			for (int j = 0; j < row.cells.size(); j++) {
				TableCell cell = row.cells.elementAt(j);
				cell.x = x + w;
				cell.height = row.lines * lineHeight;
				boolean center = false;
				if (cell.firstWord < par.words.size() &&
					(par.words.elementAt(cell.firstWord).font == fontBoldSmall ||
					par.words.elementAt(cell.firstWord).font == fontItalicSmall)) center = true; 
				cell.width = 0;
				for (int k = 0; k < cell.colspan; k++) {
					TableCol col = table.cols.elementAt(c+k);
					cell.width += col.width;
				}
				if (center) {
					int offset = 0;
					int wordY = -1;
					for (int k = cell.firstWord; k < cell.lastWord; k++) {
						Word word = par.words.elementAt(k);
						if (word.y != wordY) {
							wordY = word.y;
							for (int l = k; l < cell.lastWord; l++) {
								Word word1 = par.words.elementAt(l);
								if (word1.y != wordY) break;
								offset = word1.x + word1.width;
							}
							offset = (cell.width - offset) / 2;
						}
						word.x += x + w + offset;
					}	
				} else {
					for (int k = cell.firstWord; k < cell.lastWord; k++) {
						Word word = par.words.elementAt(k);
						word.x += x + w + cellPadding;
					}
				}
				w += cell.width;
				c += cell.colspan;
			}
		}
		table.width = w;
		table.height = table.lines * lineHeight;
		par.width = Math.max(par.width, table.x + table.width);
	}

	/**
	 * Layout a table cell within a word list
	 * @param par
	 * @param cell
	 * @param x0
	 * @param y0
	 * @param width
	 * @return number of lines
	 */
	private int layoutTableCell(Paragraph par, TableCell cell, int x0, int y0, int width) {
		int x = x0;
		int y = y0;
		int lines = 1;
	    for (int i = cell.firstWord; i < cell.lastWord; i++) {
			Word word = par.words.elementAt(i);
			word.x = x;
			word.y = (word.pos == POS_NORMAL) ? 2 :
				(word.pos == POS_SUP) ? (int) fontSmall.getTextSize() + 2 - (int) fontNormal.getTextSize() :
				(int) fontSmall.getTextSize() / 2 + 2;
			word.y += y;
			x += word.width;
			// line break
			if ((word.isSpace || word.isSoftHyphenated) &&
				i < cell.lastWord - 1) {
				if (getWidthToPossibleBreak(par, i + 1, cell.lastWord) + x > width) {
					if (word.isSoftHyphenated) word.str += "-";
					// don't display space
					else word.width = 0;
					x = x0;
					y += lineHeight;
					lines++;
				}
			}
	    }
		return lines;
	}

	/**
	 * Layout columns in a table within a word list
	 * @param par
	 * @param tableNdx
	 * @param x
	 * @param y
	 */
	private void layoutTableCols(Paragraph par, int tableNdx, int x, int y) {
		Table table = par.tables.elementAt(tableNdx);
		for (int i = 0; i < table.rows.size(); i++) {
			TableRow row = table.rows.elementAt(i);
			int c = 0;
			for (int j = 0; j < row.cells.size(); j++) {
				TableCell cell = row.cells.elementAt(j);
				for (int k = 0; k < cell.colspan; k++) {
					if (c+k >= table.cols.size()) {
						TableCol col = new TableCol();
						table.cols.add(col);
					}
				}
				c += cell.colspan;
			}
		}
		for (int c = 0; c < table.cols.size(); c++) {
			table.cols.elementAt(c).width = 0;
		}
		for (int i = 0; i < table.rows.size(); i++) {
			TableRow row = table.rows.elementAt(i);
			int c = 0;
			for (int j = 0; j < row.cells.size(); j++) {
				TableCell cell = row.cells.elementAt(j);
				int w = (cell.maxWidth+cellPadding*2) / cell.colspan;
				for (int k = 0; k < cell.colspan; k++) {
					TableCol col = table.cols.elementAt(c+k);
					col.width = Math.max(col.width, w);
				}
				c += cell.colspan;
			}
		}
		int w = 0;
		for (int c = 0; c < table.cols.size(); c++) {
			w += table.cols.elementAt(c).width;
		}
		if (x + w >= width) {
			w = (width - x) / table.cols.size();
			boolean success = true;
			for (int i = 0; success && i < table.rows.size(); i++) {
				TableRow row = table.rows.elementAt(i);
				for (int j = 0; success && j < row.cells.size(); j++) {
					TableCell cell = row.cells.elementAt(j);
					if (cell.minWidth+cellPadding*2 > cell.colspan*w) {
						success = false;
					}
				}
			}
			if (!success) {
				for (int c = 0; c < table.cols.size(); c++) {
					table.cols.elementAt(c).width = 0;
				}
				for (int i = 0; i < table.rows.size(); i++) {
					TableRow row = table.rows.elementAt(i);
					int c = 0;
					for (int j = 0; j < row.cells.size(); j++) {
						TableCell cell = row.cells.elementAt(j);
						int w1 = (cell.minWidth+cellPadding*2) / cell.colspan;
						for (int k = 0; k < cell.colspan; k++) {
							TableCol col = table.cols.elementAt(c+k);
							col.width = Math.max(col.width, w1);
						}
						c += cell.colspan;
					}
				}
				int w2 = 0;
				for (int c = 0; c < table.cols.size(); c++) {
					w2 += table.cols.elementAt(c).width;
				}
				if (width - x - w2 > 0) {
					w2 = (width - x - w2) / table.cols.size();
					for (int c = 0; c < table.cols.size(); c++) {
						table.cols.elementAt(c).width += w2;
					}
				}
				return;
			} else {
				for (int c = 0; c < table.cols.size(); c++) {
					table.cols.elementAt(c).width = w;
				}
				return;
			}
		}
	}

	private int getWidthToPossibleBreak(Paragraph par, int start, int stop) {
		int width = 0;
		for (int i = start; i < par.words.size() && i < stop; i++) {
			Word word = par.words.elementAt(i);
			if (word.isSpace) break;
			width += stringWidth(word.font, word.str);
			if (word.isSoftHyphenated) {
				width += stringWidth(word.font, "-");
				break;
			}
		}
		return width;
	}

	/**
	 * 
	 * Generate ellipsis at end of paragraph if text did not fit in alloted space.
	 * @param par
	 * @throws ParseException 
	 */
	private void generateEllipsis(Paragraph par) throws ParseException {
		Word word;
		Word word1;
		Word ellipWord = null;
		if (par.lines.size() >= maxLines) {
			// number of lines exceeds max allowed number
			if (par.lines.size() > maxLines) {
				// remove part of text in extra lines
				int i = par.lines.elementAt(maxLines).firstWord - 1;
				while (par.words.size() > i + 1) par.words.remove(i+1);
				while (par.lines.size() > maxLines) par.lines.remove(maxLines);
				ellipWord = new Word();
			}
			int i = par.words.size() - 1;
			word = par.words.elementAt(i);
			if (word.x + word.width >= width) {
				ellipWord = new Word();
			}
			if (ellipWord != null) {
				// remove whole words at end of text
				i = par.words.size() - 1;
				while (true) {
					word1 = par.words.elementAt(i);
					if (word1.x + word1.width + stringWidth(fontNormal, "x...x") < width ||
						i == 0) break;
					par.words.remove(i);
					i--;
				}
				// add ellipsis
				ellipWord.font = fontNormal;
				ellipWord.style = STYLE_NORMAL;
				ellipWord.pos = POS_NORMAL;
				ellipWord.inReference = false;
				ellipWord.isSpace = false;
				ellipWord.isSoftHyphenated = false;
				ellipWord.isMarked = false;
				ellipWord.str = " ...";
				ellipWord.x = word1.x + word1.width;
				ellipWord.y = (par.lines.size()-1) * lineHeight;
				ellipWord.width = stringWidth(fontNormal, ellipWord.str);
				ellipWord.line = maxLines-1;
				addWord(par, ellipWord);
			}
		}
	}

	/**
	 * Traverse all words and set line of actions, popups, targets, and words.
	 * @param par
	 */
	private void setLines(Paragraph par) {
		int i = 0;
		int j = 0;
		while (i < par.actions.size()) {
			while (j+1 < par.lines.size() && par.lines.elementAt(j+1).firstWord <= par.actions.elementAt(i).firstWord) j++;
			par.actions.elementAt(i).line = j;
			i++;
		}
		i = 0;
		j = 0;
		while (i < par.popups.size()) {
			while (j+1 < par.lines.size() && par.lines.elementAt(j+1).firstWord <= par.popups.elementAt(i).firstWord) j++;
			par.popups.elementAt(i).line = j;
			i++;
		}
		i = 0;
		j = 0;
		while (i < par.targets.size()) {
			while (j+1 < par.lines.size() && par.lines.elementAt(j+1).firstWord <= par.targets.elementAt(i).firstWord) j++;
			par.targets.elementAt(i).line = j;
			i++;
		}
		i = 0;
		j = 0;
		while (i < par.words.size()) {
			while (j+1 < par.lines.size() && par.lines.elementAt(j+1).firstWord <= i) j++;
			par.words.elementAt(i).line = j;
			i++;
		}
	}
	
	/**
	 * Mark all matches in paragraph.
	 * @param par
	 */
	private void markMatch(Paragraph par) {
		Word word;
		Word word1;
		Word word2;
		String subWord;
		int j;
		int k;
		for (int i = 0; i < par.words.size(); i++) {
			word = par.words.get(i);
			j = 0;
			while (j < word.str.length()) {
				while (j < word.str.length() && !charTable.isWord(word.str.charAt(j))) ++j;
				k = j;
				while (k < word.str.length() && charTable.isWord(word.str.charAt(k))) ++k;
				subWord = charTable.normalise(word.str.substring(j, k));
				if (subWord.length() > 0 && searchIndex.testMatch(searchExpression, subWord)) {
					// match found
					word1 = null;
					word2 = null;
					if (j > 0) {
						// create copy with text prior to match
						word1 = word.getCopy();
						word1.str = word.str.substring(0, j);
						word1.width = stringWidth(word1.font, word1.str);
						word.x += word1.width;
					}
					if (k < word.str.length()) {
						// create copy with text following match
						word2 = word.getCopy();
						word2.str = word.str.substring(k);
						word2.width = stringWidth(word2.font, word2.str);
					}
					// shorten word with match
					word.str = word.str.substring(j, k);
					word.width = stringWidth(word.font, word.str);
					word.isMarked = true;
					// store copies in word list
					if (word1 != null) {
						par.words.add(i, word1);
						i++;
					}
					if (word2 != null) {
						word2.x = word.x + word.width;
						par.words.add(i + 1, word2);
					}
					break;
				}
				j = k;
			}
		}
	}
}
