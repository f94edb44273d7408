/*
 * Draws a list inside a ScrollView, one fixed-height row per entry, each row a paragraph that
 * ParseText lays out from text supplied by Main. In mode 0 row y shows document content[y],
 * flattened from MatchObject results; in mode 1 row y shows entry y itself. The view is made
 * totalLines*entryHeight+1 tall so the ScrollView does the scrolling, and onDraw paints only rows
 * in the clip. Taps select a row and send its reference to main.clickToReference, horizontal
 * swipes go to main.onSwipe, and parsed paragraphs are kept in a small LRU cache.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ListDisplay extends View implements ParseCustomer {
    
    private Main main;
    private boolean isSearch;
    private ScrollView scrollView;
    private ParseText parseText;
    
    private Paint blackPaint;
    private Paint backPaint;
    private Paint curPaint;
    private Paint framePaint;
    
    private int backColor = 0xffffffff;
    private int blackColor = 0xff000000;
    private int curEntryBackColor = 0xffd0d0ff;
    
    private int mode;
	private int width;
    private int entryHeight;
    private int lineHeight;
    private int lineSpacing = 4;
    private int linesPerEntry;
	private int totalLines;

    private int topLine;
    private int currentLine;
    
    private int parCacheSize = 25;
    /**
     * parCacheUsed lists slot indices from most to least recently used; parCacheNr[slot] is the
     * entry number parsed into parCache[slot], or -1 if empty.
     */
    private int[] parCacheUsed = new int[parCacheSize];   // LRU cache
    private int[] parCacheNr = new int[parCacheSize];
    private Paragraph[] parCache = new Paragraph[parCacheSize];
    
    private float downClickX;
    private float downClickY;
    
    private int[] content = new int[0];  // flattened list of search result entries
    private MatchObject[] matchObject = null;
    
    
    
    
    public ListDisplay(Context context, ScrollView scrollView, boolean isSearch, int linesPerEntry) {
        
        super(context);
        
        main = (Main)context;
        this.scrollView = scrollView;
        this.isSearch = isSearch;
        this.linesPerEntry = linesPerEntry;
        
        parseText = new ParseText(main,this);
        
        lineHeight = (int)(parseText.fontNormal.getTextSize())+lineSpacing;
        // With a 20 px font and spacing 4, lineHeight is 24, and three lines per entry give
        // entryHeight 24*3+4 = 76.
        entryHeight = lineHeight*linesPerEntry+ lineSpacing;
        
        parseText.setIndent(20);
        parseText.setInset(7);
        parseText.setWrapOn(true);
        parseText.setMaxLines(linesPerEntry);
        parseText.setLineHeight(lineHeight);
        parseText.setColor(blackColor);
        
        parseText.setWidth(main.getResources().getDisplayMetrics().widthPixels-15);
        
        mode = 0;
		totalLines = 0;
        
        // initially, the parseText-cache is empty
        for (int i=0; i<parCacheSize; i++) {
            parCacheUsed[i] = i;
            parCacheNr[i] = -1;
        }
        
        blackPaint = new Paint();
        blackPaint.setColor(blackColor);
        backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(backColor);
        curPaint = new Paint();
        curPaint.setStyle(Paint.Style.FILL);
        curPaint.setColor(curEntryBackColor);
        framePaint = new Paint();
        framePaint.setColor(blackColor);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f);
        framePaint.setAntiAlias(true);
    }
    
    
    
    
    public synchronized void setParseResult(Paragraph par) {
    }
    
    
    public synchronized void setContent(MatchObject[] m) {
        matchObject = m;
        
        int total = 0;
        // content gets all of m[0]'s numbers in next() order, then m[1]'s; this relies on next()
        // yielding exactly size() numbers.
        for (int k=0; k<m.length; k++)
            total += m[k].size();
        
        int j=0;
        content = new int[total];
        for (int k=0; k<m.length; k++) {
            int i = m[k].next(0);
            while (i != -1) {
                content[j] = i;
                i = m[k].next(i+1);
                j++;
            }
        }
        
        mode = 0;
        topLine = 0;
        currentLine = -1;
        totalLines = content.length;
        
        // The extra pixel leaves room for the closing line under the last row.
        setMeasuredDimension(width,totalLines*entryHeight+1);
        invalidate();
        scrollView.scrollTo(0,topLine*entryHeight-10);
        
        // The layout request is posted so the ScrollView remeasures after this synchronized call
        // has returned.
        post(new Runnable() {
            public void run() {
                scrollView.requestLayout();
            }
        });
    }
    
    
    public synchronized void setContent(int cnt) {
        mode = 1;
        totalLines = cnt;
        topLine = 0;
        currentLine = -1;
        
        setMeasuredDimension(width,entryHeight*totalLines+1);
        invalidate();
        scrollView.scrollTo(0,topLine*entryHeight-10);
        
        post(new Runnable() {
            public void run() {
                scrollView.requestLayout();
            }
        });
    }
    
    
    public synchronized void setTextSize(int textSize) {
        // y first holds the old entryHeight and later the new/old ratio; x is the selected row's
        // offset from the viewport top, or 0 with no selection.
        float y = entryHeight, x = 0;
        if (currentLine != -1)
            x = currentLine*entryHeight-scrollView.getScrollY();
        parseText.setTextSize(textSize);
        lineSpacing = (int)(0.2f*textSize);
        lineHeight = (int)(parseText.fontNormal.getTextSize())+lineSpacing;
        entryHeight = lineHeight*linesPerEntry+lineSpacing;
        y = entryHeight/y;
        parseText.setLineHeight(lineHeight);
        parseText.setIndent(textSize);
        
        // all parseText-cache entries are now out of date
        for (int i=0; i<parCacheSize; i++) {
            parCacheUsed[i] = i;
            parCacheNr[i] = -1;
        }
        
        setMeasuredDimension(width,totalLines*entryHeight+1);
        // Keeps the selected row at the same screen offset: entryHeight 76 to 95, row 10 and
        // scroll 600 give x 160 and a new scroll of (600+160)*1.25-160 = 790, so row 10's top, now
        // 950, is again 160 px down.
        scrollView.scrollTo(0,(int)((scrollView.getScrollY()+x)*y-x));
        scrollView.requestLayout();
        invalidate();
    }
    
    
    public synchronized void setPosition(int topLine, int currentLine) {
        this.topLine = topLine;
        this.currentLine = currentLine;
        
        // Scrolling is deferred to the UI thread and takes the view's lock so it reads a
        // consistent entryHeight.
        post(new Runnable() {
            public void run() {
                synchronized (ListDisplay.this) {
                    scrollView.scrollTo(0,topLine*entryHeight-10);
                    scrollView.requestLayout();
                    invalidate();
                }
            }
        });
    }
    
    
    public synchronized void setTextColor(int textColor) {
        parseText.setColor(textColor);
    }
    
    
    public synchronized int getLineHeight() {
        return lineHeight;
    }
    
    
    public synchronized MatchObject[] getContent() {
        return matchObject;
    }
    
    
    public synchronized int getCurrentLine() {
        return currentLine;
    }
    
    
	/**
	 * Rounds scrollY/entryHeight up, giving the first row whose top is at or below the viewport
	 * top; scrollY 100 with entryHeight 76 gives 2.
	 */
	public synchronized int getTopLine() {
		int y = scrollView.getScrollY();
		int l = y/entryHeight;
		if (y % entryHeight != 0) l++;
		return l;
    }
    
    
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
        parseText.setWidth(width-15);
        setMeasuredDimension(width,totalLines*entryHeight+1);
        invalidate();
        scrollView.requestLayout();
    }
	
	
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width,totalLines*entryHeight+1);
	}
	
	
    @Override
	protected synchronized void onDraw(Canvas canvas) {
        int k;
        Word w;
        Paragraph p;
        
        Rect r = new Rect();
        if (!canvas.getClipBounds(r)) return;
        
        canvas.drawRect(r,backPaint);
        
        // Only rows meeting the clip are drawn; y2 is exclusive and clamped to totalLines.
        int y1 = Math.max(0,r.top/entryHeight);
        int y2 = Math.min(totalLines,r.bottom/entryHeight+1);
        
        int y;
        for (y = y1; y < y2; y++) {
            if (y == currentLine)
                canvas.drawRect(
                    0,y*entryHeight,width,(y+1)*entryHeight,curPaint);
            canvas.drawLine(0,y*entryHeight,width,y*entryHeight,blackPaint);
            
            p = getParsedParagraph(mode == 1 ? y : content[y]);
            
            for (k=0; k<p.words.size(); k++) {
                w = p.words.elementAt(k);
                // Word positions from ParseText are offset from the row's first baseline, which is
                // lineHeight-lineSpacing below the row's top.
                canvas.drawText(w.str,w.x,y*entryHeight+lineHeight-lineSpacing+w.y,w.font);
            }
        }
        
        // After the loop y equals y2, so this closes the last drawn row; the next two lines draw
        // the left and right borders.
        canvas.drawLine(0,y*entryHeight,width,y*entryHeight,blackPaint);
        canvas.drawLine(0,y1*entryHeight,0,y2*entryHeight,blackPaint);
        canvas.drawLine(width-1,y1*entryHeight,width-1,y2*entryHeight,blackPaint);
    }
    
    
    /**
     * A swipe needs over 150 px of horizontal travel and under 80 px of vertical drift since
     * ACTION_DOWN: down at (100,200) and up at (300,250) reports "right".
     */
    private boolean detectSwipe(float x, float y) {
        final int swipeMinDistance = 150;
        final int swipeMaxOffPath = 80;
        if (x - downClickX > swipeMinDistance
            && Math.abs(y - downClickY) < swipeMaxOffPath) {
                main.onSwipe("right");
                return true;
            }
        if (downClickX - x > swipeMinDistance
            && Math.abs(y - downClickY) < swipeMaxOffPath) {
                main.onSwipe("left");
                return true;
            }
        return false;
    }
    
    
    /**
     * Every event is consumed so the view keeps getting the gesture through ACTION_UP. Only UP
     * acts, first as a possible swipe and otherwise as a tap on the row under the finger.
     */
    @Override
    synchronized public boolean onTouchEvent(MotionEvent ev) {
        
        int y;
        final float x = ev.getX();
        final float y0 = ev.getY();
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downClickX = x;
            downClickY = y0;
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            
            if (detectSwipe(x,y0)) {
                return true;
            }
            
            // getY is in view coordinates, which span the whole list, so this is the row index;
            // taps below the last row are ignored.
            y = (int)ev.getY()/entryHeight;
            if (y >= totalLines) return true;
            
            currentLine = y;
            invalidate();
            
            // "Up" is enabled except on the first row, "down" except on the last.
            int buttons = State.SHOW_UP_DOWN+(y > 0 ? State.ENABLE_UP : 0)+(y < totalLines-1 ? State.ENABLE_DOWN : 0);
            if (isSearch) {
                if (mode != 1) y = content[y];
                Paragraph p = getParsedParagraph(y);
                // Search lists pass the first action target of the row's paragraph minus its first
                // two characters; other lists pass the document number (mode 0) or row index (mode
                // 1) as text.
                main.clickToReference(p.actions.elementAt(0).target.substring(2),buttons,0);
            }
            else
                main.clickToReference(""+(mode == 0 ? content[y] : y),buttons,0);
        }
        else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            return true;
        }
        return true;
    }
    
    
    
    /**
     * Selects row y as if tapped, scrolling only as far as needed to show the whole row:
     * bottom-aligned if it lies below the viewport, top-aligned if above. Out-of-range rows are
     * ignored.
     */
    public void clickToEntry(int y, int clickButton) {
        if (y < 0 || y >= totalLines) return;
        currentLine = y;
        if ((currentLine+1)*entryHeight-scrollView.getScrollY() > scrollView.getMeasuredHeight())
            scrollView.scrollTo(0,(currentLine+1)*entryHeight-scrollView.getMeasuredHeight());
        if (currentLine*entryHeight < scrollView.getScrollY())
            scrollView.scrollTo(0,currentLine*entryHeight);
        int buttons = State.SHOW_UP_DOWN+(y > 0 ? State.ENABLE_UP : 0)+(y < totalLines-1 ? State.ENABLE_DOWN : 0);
        if (isSearch) {
            Paragraph p = getParsedParagraph(mode == 1 ? y : content[y]);
            main.clickToReference(p.actions.elementAt(0).target.substring(2),buttons,clickButton);
        }
        else
            main.clickToReference(""+(mode == 0 ? content[y] : y),buttons,clickButton);
        invalidate();
    }
    
    
    
    /**
     * Looks nr up through parCacheUsed; on a miss the least recently used slot, the last position,
     * is refilled by parsing. Either way that slot moves to position 0 by shifting earlier ones
     * down, so order [3,0,1,...] hitting slot 1 becomes [1,3,0,...].
     */
    private Paragraph getParsedParagraph(int nr) {
        
        int i;
        for (i=0; i<parCacheSize; i++) {
            if (parCacheNr[parCacheUsed[i]] == nr) {
                break;
            }
        }
        
        if (i == parCacheSize) {
            // cache miss
            i = parCacheSize-1;
            parCacheNr[parCacheUsed[i]] = nr;
            
            if (isSearch)
                parCache[parCacheUsed[i]] = parseText.parseSync(main.getSearchWheelEntry(nr),null);
            else
                parCache[parCacheUsed[i]] = parseText.parseSync(main.getWheelEntry(nr),null);
        }
        
        // update LRU cache
        int k = parCacheUsed[i];
        for (; i>0; i--) parCacheUsed[i] = parCacheUsed[i-1];
        parCacheUsed[0] = k;
        
        return parCache[k];
    }
    
    
    
}
