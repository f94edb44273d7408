package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class TextDisplay extends TextView implements ParseCustomer {
    private Main main; // back pointer
    public ParseText parseText; // parser/layouter instance
    private int width, height; // current viewport size
    private StringBuffer content; // text contents
    private Paragraph par; // parse result
    private int markedHardLine = 0; // markers for use when shifting segments
    private int markedSoftLine = 0;
    private int currentReference;
    private ViewGroup scrollView; // used to scroll and resize the window
    private int lineHeight; // for printing lines and symbols
    private int lineSpacing = 4; // for printing lines and symbols

    // Colors for various items
    private int backColor = 0xffffffff;
    private int blackColor = 0xff000000;
    private int whiteColor = 0xffffffff;
    private int curRefBackColor = 0xffd0d0ff;
    private int blueColor = 0xff8080ff;
    private int deepBlueColor = 0xff0000ff;
    private int redColor = 0xffff0000;
    private int shadowColor = 0xff808080;
    private int selectColor = 0xffc0c0c0;
    private int ikonColor = 0xff4040ff;
    private int flapColor = 0xff808080;
    private int flapColor1 = 0xffb0b0b0;
    private int headerBackColor = 0xffe0e0ff;

    // Paint objects for various items
    private Paint blackPaint, whitePaint, ballPaint, bluePaint,
            selectPaint, arrowPaint, backPaint, shadowPaint, ikonPaint,
            flapPaint, flapPaint1, headerBackPaint,
            framePaint, curRefPaint;

    // right-hand margin of the text area
    static private final int rightMargin = 15;

    /* Constructor for the TextDisplay Class */
    public TextDisplay(Context context, ViewGroup scrollView) {
        super(context);
        main = (Main) context;
        this.scrollView = scrollView;

        // construct the parser/layout engine
        parseText = new ParseText(main, this);
        lineHeight = (int) parseText.fontNormal.getTextSize() + lineSpacing;
        int indent = 25;
        parseText.setIndent(indent);
        parseText.setInitIndentStep(0);
        parseText.setInset(7);
        parseText.setWrapOn(true);
        parseText.setLineHeight(lineHeight);
        parseText.setWidth(main.getResources().getDisplayMetrics().widthPixels - rightMargin);

        // allocate and initialize paints for various stuff
        blackPaint = new Paint();
        blackPaint.setColor(blackColor);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setAntiAlias(true);

        whitePaint = new Paint();
        whitePaint.setColor(whiteColor);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setAntiAlias(true);
        whitePaint.setStrokeWidth(2);

        ballPaint = new Paint();
        ballPaint.setColor(blueColor);
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setAntiAlias(true);

        bluePaint = new Paint();
        bluePaint.setColor(deepBlueColor);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2);
        bluePaint.setAntiAlias(true);

        selectPaint = new Paint();
        selectPaint.setStyle(Paint.Style.FILL);
        selectPaint.setColor(selectColor);

        arrowPaint = new Paint();
        arrowPaint.setColor(redColor);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setAntiAlias(true);

        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);

        shadowPaint = new Paint();
        shadowPaint.setColor(shadowColor);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setAntiAlias(true);

        ikonPaint = new Paint();
        ikonPaint.setColor(ikonColor);
        ikonPaint.setStyle(Paint.Style.FILL);
        ikonPaint.setAntiAlias(true);

        flapPaint = new Paint();
        flapPaint.setColor(flapColor);
        flapPaint.setStyle(Paint.Style.FILL);
        flapPaint.setAntiAlias(true);

        flapPaint1 = new Paint();
        flapPaint1.setColor(flapColor1);
        flapPaint1.setStyle(Paint.Style.FILL);
        flapPaint1.setAntiAlias(true);

        headerBackPaint = new Paint();
        headerBackPaint.setColor(headerBackColor);
        headerBackPaint.setStyle(Paint.Style.FILL);
        headerBackPaint.setAntiAlias(true);

        framePaint = new Paint();
        framePaint.setColor(blackColor);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setAntiAlias(true);

        curRefPaint = new Paint();
        curRefPaint.setStyle(Paint.Style.FILL);
        curRefPaint.setColor(curRefBackColor);

        content = new StringBuffer();
        popupShown = false;
        par = parseText.parseSync(content, null);

        // construct the loupe Window&View
        popupSize = Math.min(main.getResources().getDisplayMetrics().widthPixels, main.getResources().getDisplayMetrics().heightPixels) / 2;
        loupeView = new LoupeView(main, this, popupSize);
        loupeView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        loupeWindow = new LoupeWindow(main, this, loupeView, popupSize);
        loupeWindow.setClippingEnabled(false);
        loupeWindow.setAnimationStyle(0);

        // construct the menu Window&View
        String selectStrings[];
        if (getResources().getString(R.string.change_base).equals("")) {
            selectStrings = new String[]{
                    "Kopiér",
                    "Opslag"
            };
        } else {
            selectStrings = new String[]{
                    "Kopiér",
                    "Opslag",
                    "Omv. opslag"
            };
        };

        popupDelta = popupSize / 5;

        int fontSize = popupDelta / 2;

        Paint fpaint = new Paint();
        fpaint.setTypeface(Typeface.DEFAULT);
        fpaint.setColor(blackColor);
        fpaint.setAntiAlias(true);
        fpaint.setTextSize(fontSize);

        menuHeight = (selectStrings.length * 2 + 1) * fontSize;
        menuWidth = 0;

        for (int i = 0; i < selectStrings.length; i++)
            menuWidth = Math.max(menuWidth, stringWidth(fpaint, selectStrings[i]) + 2 * fontSize);

        menuView = new MenuView(main, this, selectStrings, menuWidth, menuHeight, fontSize, fpaint);
        menuView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1));
        menuWindow = new MenuWindow(main, this, menuView, menuWidth, menuHeight);
        menuWindow.setClippingEnabled(false);
        menuWindow.setAnimationStyle(-1);

        beginHandle = new SelectHandle();
        endHandle = new SelectHandle();

        clearSelectedText();
    }

    private int stringWidth(Paint fpaint, String s) {
        int swidth = 0;
        Rect bounds = new Rect();

        if (s.length() != 0) {
            fpaint.getTextBounds(s, 0, s.length(), bounds);
            swidth = bounds.right;
        }

        return swidth;
    }

    // this is called by the parser
    public void setParseResult(final Paragraph par) {
        post(new Runnable() {
            public void run() {
                synchronized (TextDisplay.this) {
                    TextDisplay.this.par = par;

                    if (par.lines.size() != 0) {
                        markedSoftLine = hardLineToSoftLine(markedHardLine);

                        popupShown = false;
                        setMeasuredDimension(Math.max(width, par.width + rightMargin), Math.max(height, par.lines.size() * lineHeight + lineSpacing));
                        setSoftLine(markedSoftLine * lineHeight - 10); // just a little above the first line
                    }

                    invalidate();
                    forceLayout(); // measure again, not from the measure cache
                    scrollView.requestLayout();
                }
            }
        });
    }

    // this is called when a new article is shifted into the main window
    synchronized public void setContent(StringBuffer content, int hardLine, int reference) {
        this.content = content;

        par = new Paragraph();
        parseText.parseAsync(content, null);

        markedHardLine = hardLine;
        currentReference = reference;
    }

    // sets the scroll position, in integer pixels
    synchronized public void setSoftLine(final int line) {
        post(new Runnable() {
            public void run() {
                synchronized (TextDisplay.this) {
                    scrollMeTo(line);
                    invalidate();
                    scrollView.requestLayout();
                }
            }
        });
    }

    synchronized public int getHardLine() {
        return markedHardLine;
    }

    synchronized public int getSoftLine() {
        if (scrollView instanceof GHorScrollView)
            return ((ViewGroup) scrollView.getParent()).getScrollY();
        return scrollView.getScrollY();
    }

    // scrolling is indirect as there may be a GHorScrollView in between...
    private void scrollMeTo(int line) {
        if (scrollView instanceof GHorScrollView) {
            ViewGroup verScroll = (ViewGroup) scrollView.getParent();
            verScroll.scrollTo(0, line);
        } else
            scrollView.scrollTo(0, line);
    }

    // one reference to a megaparagraph represents a scroll position
    private int hardLineToSoftLine(int hardLine) {
        if (hardLine != 0 && hardLine - 1 < par.targets.size())
            return par.targets.elementAt(hardLine - 1).line;

        return 0;
    }

    // maps a scroll line back to a target index
    private int softLineToHardLine(int softLine) {
        if (softLine != 0) {
            int hardLine;
            for (hardLine = 0; hardLine < par.targets.size(); hardLine++)
                if (par.targets.elementAt(hardLine).line > softLine)
                    break;

            return hardLine - 1;
        }

        return 0;
    }

    synchronized public void setTextSize(int textSize) {
        int scrollPos = getSoftLine();

        // scroll position in text refers to the top visible word
        int topWord = 0;

        for (int i = 0; i < par.newlines.size(); i++) {
            int j = par.newlines.get(i).firstWord;

            if (j < par.words.size() && par.words.get(j).y > scrollPos) {
                topWord = j;
                break;
            }
        }

        // resize and reparse using the new textSize
        parseText.setTextSize(textSize);
        lineSpacing = (int) (textSize * 0.2f);
        lineHeight = (int) parseText.fontNormal.getTextSize() + lineSpacing;
        parseText.setLineHeight(lineHeight);
        parseText.setIndent(textSize * 5 / 4);
        parseText.parseAsync(content, par.foldstate);

        // kill any pending popups
        dismissPopups();

        if (par.words.size() != 0)
            scrollMeTo(par.words.get(topWord).y - 20);

        invalidate();
        scrollView.requestLayout();
    }

    public synchronized int getCurrentReference() {
        return currentReference;
    }

    // need to save the view size for future use
    public void setViewportSize(final int w, final int h, final int oldw, final int oldh) {
        width = w;
        height = h;

        post(new Runnable() {
            public void run() {
                synchronized (TextDisplay.this) {
                    if (w != oldw) {
                        parseText.setWidth(width - rightMargin);
                        parseText.parseAsync(content, par.foldstate);
                    }

                    setMeasuredDimension(Math.max(width, par.width + rightMargin), Math.max(height, par.lines.size() * lineHeight + lineSpacing));
                    invalidate();
                    forceLayout();
                    scrollView.requestLayout();
                }
            }
        });
    }

    // or let the above to kick in by setting both oldx and oldy to 0
    public void enforceViewportSize() {
        setViewportSize(width, height, 0, 0);
    }

    private void hapticFeedback() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(Math.max(width, par.width + rightMargin), Math.max(height, par.lines.size() * lineHeight + lineSpacing));
    }

    protected synchronized void onDraw(Canvas canvas) {
        Rect bounds = new Rect();

        if (canvas.getClipBounds(bounds) == false)
            return;

        if (par.lines.size() == 0) {
            canvas.drawText("...", 10, lineHeight, parseText.fontBold);
            return;
        }

        // logo offset; also reused as icon radius while drawing the words
        int delta = lineHeight - 20;
        int pos1 = parseText.getInset() + parseText.getIndent();
        int line1 = Math.max(0, bounds.top / lineHeight);
        int line2 = bounds.bottom / lineHeight + 1;
        int word1, word2;
        int wn, tn;
        Word word;
        Action action = null;
        Popup popup = null;

        // determine lines and words to display given the contents of bounds variable
        if (line1 < par.lines.size())
            word1 = par.lines.elementAt(line1).firstWord;
        else
            word1 = par.words.size();

        if (line2 < par.lines.size())
            word2 = par.lines.elementAt(line2).firstWord;
        else
            word2 = par.words.size();

        // start drawing the optional marker that shows next reads location
        if (markedSoftLine != 0 && line1 <= markedSoftLine && markedSoftLine <= line2) {
            Path path = new Path();

            path.moveTo(5, markedSoftLine * lineHeight + 7);
            path.lineTo(5, (markedSoftLine + 1) * lineHeight - 3);
            path.lineTo(lineHeight / 3 + 5, markedSoftLine * lineHeight + lineHeight / 2 + 2);
            path.close();

            canvas.drawPath(path, arrowPaint);
        }

        // set 'current' action or popup used for color marking
        if (currentReference != -1) {
            if (currentReference < par.actions.size())
                action = par.actions.elementAt(currentReference);
            else if (currentReference - par.actions.size() < par.popups.size())
                popup = par.popups.elementAt(currentReference - par.actions.size());
        }

        // main word drawing loop (takes care of all icon etc graphics but tables here)
        for (wn = word1; wn < word2; wn++) {
            word = par.words.elementAt(wn);

            // draw marks for 'current' action/popup if any
            if (action != null && (action.firstWord <= wn && wn < action.lastWord))
                canvas.drawRect(word.x, word.line * lineHeight + 2, word.x + word.width, (word.line + 1) * lineHeight + 2, curRefPaint);

            if (popup != null && (popup.firstWord <= wn && wn < popup.lastWord))
                canvas.drawRect(word.x, word.line * lineHeight + 2, word.x + word.width, (word.line + 1) * lineHeight + 2, curRefPaint);

            // draw the selected text background
            if (holdState != HoldState.NEUTRAL && (beginHandle.wn <= wn && wn <= endHandle.wn) && !wordInsideTable(wn)) {
                int x1 = word.x + ((wn == beginHandle.wn) ? stringWidth(word.font, word.str.substring(0, beginHandle.cn)) : 0);
                int x2 = word.x + ((wn == endHandle.wn) ? stringWidth(word.font, word.str.substring(0, endHandle.cn)) : word.width);

                canvas.drawRect(x1, word.line * lineHeight + 2, x2, (word.line + 1) * lineHeight + 2, selectPaint);
            }

            // handle symbols
            if (word.str.equals("\u0001")) {
                delta = lineHeight / 2 - lineSpacing / 2;
                canvas.drawCircle(word.x + lineHeight / 2, word.y + lineHeight / 2 + lineSpacing / 2, lineHeight / 2 - lineSpacing / 2, ikonPaint);
                canvas.drawText("i", word.x + lineHeight / 2 - lineSpacing * 3 / 4, lineHeight - lineSpacing + word.y, word.font);
            } else if (word.str.equals("\u0002")) {
                canvas.drawRect(word.x, word.y + lineSpacing * 3 / 2, word.x + word.width, word.y + lineHeight - lineSpacing / 2, flapPaint);
                canvas.drawText(" ORDFORBINDELSER", word.x, lineHeight - lineSpacing * 3 / 2 + word.y, word.font);
            } else if (word.str.equals("\u0003")) {
                int cx = word.x + lineHeight / 2;
                int cy = word.y + lineHeight / 2 + lineSpacing / 2;
                delta = lineHeight / 2 - lineSpacing / 2;

                canvas.drawCircle(cx, cy, delta, ikonPaint);

                Path path = new Path();
                path.addRect(cx - delta / 2, cy - delta / 3, cx, cy + delta / 3, Path.Direction.CW);
                path.moveTo(cx, cy - delta / 3);
                path.lineTo(cx + delta / 2, cy - 2 * delta / 3);
                path.lineTo(cx + delta / 2, cy + 2 * delta / 3);
                path.lineTo(cx, cy + delta / 3);
                canvas.drawPath(path, whitePaint);
            } else if (word.str.equals("\u0004")) {
                int cx = word.x + lineHeight / 2;
                int cy = word.y + lineHeight / 2 + lineSpacing / 2;
                delta = lineHeight / 2 - lineSpacing / 2;

                canvas.drawCircle(word.x + lineHeight / 2, word.y + lineHeight / 2 + lineSpacing / 2, lineHeight / 2 - lineSpacing / 2, ikonPaint);
                canvas.drawLine(cx - 2 * delta / 3, cy, cx + 2 * delta / 3, cy, whitePaint);
            } else if (word.str.equals("\u0005")) {
                int cx = word.x + lineHeight / 2;
                int cy = word.y + lineHeight / 2 + lineSpacing / 2;
                delta = lineHeight / 2 - lineSpacing / 2;

                canvas.drawCircle(word.x + lineHeight / 2, word.y + lineHeight / 2 + lineSpacing / 2, lineHeight / 2 - lineSpacing / 2, ikonPaint);
                canvas.drawLine(cx, cy - 2 * delta / 3, cx, cy + 2 * delta / 3, whitePaint);
            } else if (word.str.equals("\u0006")) {
                canvas.drawBitmap(main.logoIcon, word.x, word.line * lineHeight + delta, null);
            } else if (word.str.equals("\u0007")) {
                canvas.drawRect(word.x, word.y + lineSpacing * 3 / 2, word.x + word.width, word.y + lineHeight - lineSpacing / 2, word.x > pos1 ? flapPaint1 : flapPaint);
                canvas.drawText(" ETY", word.x, lineHeight - lineSpacing * 3 / 2 + word.y, word.font);
            } else if (word.str.equals("\b")) {
                canvas.drawRect(word.x, word.y + lineSpacing * 3 / 2, word.x + word.width, word.y + lineHeight - lineSpacing / 2, word.x > pos1 ? flapPaint1 : flapPaint);
                canvas.drawText(" SYN", word.x, lineHeight - lineSpacing * 3 / 2 + word.y, word.font);
            } else if (word.str.equals("\t")) {
                canvas.drawRect(word.x, word.y + lineSpacing * 3 / 2, word.x + word.width, word.y + lineHeight - lineSpacing / 2, word.x > pos1 ? flapPaint1 : flapPaint);
                canvas.drawText(" ANT", word.x, lineHeight - lineSpacing * 3 / 2 + word.y, word.font);
            } else {
                canvas.drawText(word.str, word.x, lineHeight - lineSpacing + word.y, word.font);
            }

            if (word.inReference)
                canvas.drawLine(word.x, (word.line + 1) * lineHeight, word.x + word.width + 1, (word.line + 1) * lineHeight, word.font);
        }

        // render tables
        for (tn = 0; tn < par.tables.size(); tn++) {
            Table table = par.tables.elementAt(tn);
            int sw = (int) (parseText.fontNormal.getTextSize() - parseText.fontSmall.getTextSize()) - lineSpacing;

            for (int rn = 0; rn < table.rows.size(); rn++) {
                TableRow row = table.rows.elementAt(rn);

                for (int cn = 0; cn < row.cells.size(); cn++) {
                    TableCell cell = row.cells.elementAt(cn);

                    // header cell background
                    if (cell.firstWord < par.words.size() && par.words.elementAt(cell.firstWord).font == parseText.fontBoldSmall)
                        canvas.drawRect(cell.x, cell.y + sw, cell.x + cell.width, cell.y + cell.height + sw, headerBackPaint);

                    // cell frame
                    canvas.drawRect(cell.x, cell.y + sw, cell.x + cell.width, cell.y + cell.height + sw, blackPaint);
                }
            }

            word1 = table.firstWord;
            word2 = table.lastWord;

            for (wn = word1; wn < word2; wn++) {
                word = par.words.elementAt(wn);

                canvas.drawText(word.str, word.x, lineHeight - lineSpacing + word.y, word.font);
            }
        }

        // horizontal rules (solid line)
        for (int rn = 0; rn < par.rulers.size(); rn++) {
            Ruler ruler = par.rulers.elementAt(rn);

            canvas.drawLine(pos1, ruler.y, width - pos1, ruler.y, blackPaint);
        }

        // finally, the selection handles
        if (holdState == HoldState.MARKED || holdState == HoldState.HOLD2) {
            int y1 = beginHandle.y - lineHeight / 2 + 2;
            int y2 = beginHandle.y + lineHeight / 2 + 2;
            int x = beginHandle.x;

            canvas.drawLine(x, y1, x, y2, bluePaint);
            y1 = y1 - lineHeight / 4;
            canvas.drawCircle(x, y1, lineHeight / 4, backPaint);
            canvas.drawCircle(x, y1, lineHeight / 4, bluePaint);

            y1 = endHandle.y - lineHeight / 2 + 2;
            y2 = endHandle.y + lineHeight / 2 + 2;
            x = endHandle.x;

            canvas.drawLine(x, y1, x, y2, bluePaint);
            y1 = y2 + lineHeight / 4;
            canvas.drawCircle(x, y1, lineHeight / 4, backPaint);
            canvas.drawCircle(x, y1, lineHeight / 4, bluePaint);
        }

        if (popupShown && currentReference - par.actions.size() < par.popups.size())
            drawPopup(canvas, par.popups.elementAt(currentReference - par.actions.size()));
    }

    private void drawPopup(Canvas canvas, Popup popup) {
        int papWidth = 0, papHeight = 0;

        // determine paragraph width and height
        for (int i = 0; i < popup.par.lines.size(); i++) {
            Word word;
            if (i == popup.par.lines.size() - 1)
                word = popup.par.words.elementAt(popup.par.words.size() - 1);
            else
                word = popup.par.words.elementAt(popup.par.lines.elementAt(i + 1).firstWord - 1);

            papWidth = Math.max(papWidth, word.x + word.width);
            papHeight += lineHeight;
        }

        // add in margins
        papWidth += lineHeight / 2;
        papHeight += lineHeight / 2 + lineSpacing;

        // determine window placement
        Word anchorWord = par.words.elementAt(popup.firstWord);

        int winx = anchorWord.x;
        int winy = anchorWord.y + lineHeight;

        if (winy + papHeight + popupMargin > scrollView.getMeasuredHeight() + scrollView.getScrollY())
            winy = (scrollView.getMeasuredHeight() + scrollView.getScrollY()) - papHeight - popupMargin;

        if (winx + papWidth + popupMargin > width - rightMargin)
            winx = Math.max(2, width - papWidth - popupMargin - rightMargin);

        // might need to increase the height so the last window may show completely
        if (winy + papHeight + popupMargin > getMeasuredHeight())
            setMeasuredDimension(width, winy + papHeight + popupMargin);

        // start drawing on the canvas
        canvas.drawRect(winx + 3, winy + 3, winx + 3 + papWidth - 1, winy + 3 + papHeight - 1, shadowPaint);
        canvas.drawRect(winx, winy, winx + papWidth - 1, winy + papHeight - 1, backPaint);
        canvas.drawRect(winx, winy, winx + papWidth - 1, winy + papHeight - 1, blackPaint);
        canvas.drawRect(winx + 1, winy + 1, winx + 1 + papWidth - 3, winy + 1 + papHeight - 3, blackPaint);

        // and finally, render the Paragraph
        for (int i = 0; i < popup.par.words.size(); i++) {
            Word word = popup.par.words.elementAt(i);

            canvas.drawText(word.str, word.x + winx, word.y + winy + lineHeight, word.font);
        }
    }

    // these variables are used for tracking of swipes and long clicks
    private float downClickX, downClickY;

    private Thread longClickThread;

    // called from the text view
    public synchronized boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();

        // first key-down
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downClickX = x;
            downClickY = y;

            if (holdState == HoldState.NEUTRAL)
                detectLongClick();
            else if (holdState == HoldState.MARKED) {
                getClosestHandle(x, y);

                if (handleAnchor != -1) {
                    holdState = HoldState.HOLD2;
                    menuWindow.dismiss();
                    loupeWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, (int) downClickX, (int) downClickY);
                    loupeWindow.setPosition((int) downClickX, (int) downClickY);
                }
            }
        }

        // then we have one or many of these
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (holdState == HoldState.HOLD1) {
                loupeWindow.setPosition((int) x, (int) y);
                setHandles(x, y);
            } else if (holdState == HoldState.HOLD2) {
                loupeWindow.setPosition((int) x, (int) y);
                dragHandle(x, y);
            }
        }

        // last key-up
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            clearLongClick();
            loupeWindow.dismiss();

            if (holdState == HoldState.HOLD1 || holdState == HoldState.HOLD2) {
                holdState = HoldState.MARKED;
                menuWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 0);

                int scrollY = ((ViewGroup) getParent().getParent()).getScrollY();
                int menuX = beginHandle.x - menuWidth / 2;
                int menuY = beginHandle.y - 2 * lineHeight - menuHeight;

                if (menuY - scrollY < lineHeight) {
                    menuX = endHandle.x - menuWidth / 2;
                    menuY = endHandle.y + 2 * lineHeight;
                }

                if (menuY - scrollY + menuHeight > height - lineHeight)
                    menuY = height - menuHeight - lineHeight + scrollY;

                if (menuX < lineHeight)
                    menuX = lineHeight;

                if (menuX + menuWidth > width - lineHeight)
                    menuX = width - menuWidth - lineHeight;

                menuWindow.setPosition(menuX, menuY);
            } else if (holdState == HoldState.MARKED) {
                holdState = HoldState.NEUTRAL;
                menuWindow.dismiss();
                clearSelectedText();
            } else if (!detectSwipe(ev.getX(), ev.getY())) {
                if (downClickX == x && downClickY == y)
                    doClosestAction(x, y);
            }
        }

        // when the user 'escapes' by going elsewhere
        else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            clearLongClick();

            if (holdState == HoldState.MARKED) {
                holdState = HoldState.NEUTRAL;
                menuWindow.dismiss();
                clearSelectedText();
            }
        }

        invalidate();

        return true;
    }

    private void detectLongClick() {
        longClickThread = new Thread() {
            public void run() {
                synchronized (TextDisplay.this) {
                    try {
                        TextDisplay.this.wait(1000);

                        if (Thread.currentThread() == longClickThread) {
                            longClickThread = null;
                            main.runOnUiThread(new Runnable() {
                                public void run() {
                                    doLongClick();
                                }
                            });
                        }
                    } catch (Exception e) {
                        if (Thread.currentThread() == longClickThread)
                            longClickThread = null;
                    }
                }
            }
        };

        longClickThread.start();
    }

    // starts a text selection at the long-click position
    private void doLongClick() {
        setHandles(downClickX, downClickY);

        if (beginHandle.ln != -1) {
            hapticFeedback();
            dismissPopups();

            holdState = HoldState.HOLD1;
            loupeWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, (int) downClickX, (int) downClickY);
            loupeWindow.setPosition((int) downClickX, (int) downClickY);
            doInvalidate();
        }
    }

    public void clearLongClick() {
        if (longClickThread != null) {
            longClickThread.interrupt();
            longClickThread = null;
        }
    }

    private boolean detectSwipe(float eventX, float eventY) {
        boolean swiped = true;

        int min_x_dif = 150;
        int max_y_dif = 80;

        if (eventX - downClickX > min_x_dif && Math.abs(eventY - downClickY) < max_y_dif)
            main.onSwipe("right");
        else if (downClickX - eventX > min_x_dif && Math.abs(eventY - downClickY) < max_y_dif)
            main.onSwipe("left");
        else
            swiped = false;

        return swiped;
    }

    private void playSoundFile(String soundFile) {
        try {
            File tmpFile = File.createTempFile("pron", "wav", main.getCacheDir());
            tmpFile.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tmpFile);
            fos.write(main.getSoundFile(soundFile + ".wav"));
            fos.close();
            FileInputStream fis = new FileInputStream(tmpFile);

            main.mediaPlayer.reset();
            main.mediaPlayer.setDataSource(fis.getFD());
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();

            fis.close();
        } catch (Exception ex) {
            main.debug("play-exception: " + ex);
        }
    }

    /***************************** Action/Popup Support *******************************************/
    private int actionDistance(int r, int x, int y) {
        int x1 = Integer.MAX_VALUE, x2 = 0, y1 = Integer.MAX_VALUE, y2 = 0;

        for (int i = par.actions.elementAt(r).firstWord;
             i < par.actions.elementAt(r).lastWord; i++) {
            Word word = par.words.elementAt(i);
            x1 = Math.min(x1, word.x);
            x2 = Math.max(x2, word.x + word.width);
            y1 = Math.min(y1, word.y);
            y2 = Math.max(y2, word.y + lineHeight);
        }

        int distx, disty;

        if (x1 <= x && x <= x2) distx = 0;
        else if (x < x1) distx = x1 - x;
        else distx = x - x2;

        if (y1 <= y && y <= y2) disty = 0;
        else if (y < y1) disty = y1 - y;
        else disty = y - y2;

        return distx * distx + disty * disty;
    }

    private int popupDistance(int r, int x, int y) {
        int x1 = Integer.MAX_VALUE, x2 = 0, y1 = Integer.MAX_VALUE, y2 = 0;

        for (int i = par.popups.elementAt(r).firstWord; i < par.popups.elementAt(r).lastWord; i++) {
            Word word = par.words.elementAt(i);
            x1 = Math.min(x1, word.x);
            x2 = Math.max(x2, word.x + word.width);
            y1 = Math.min(y1, word.y);
            y2 = Math.max(y2, word.y + lineHeight);
        }

        int distx, disty;

        if (x1 <= x && x <= x2) distx = 0;
        else if (x < x1) distx = x1 - x;
        else distx = x - x2;

        if (y1 <= y && y <= y2) disty = 0;
        else if (y < y1) disty = y1 - y;
        else disty = y - y2;

        return distx * distx + disty * disty;
    }

    /*************************** Dealing with the popup *******************************************/
    private boolean popupShown;
    private int popupSize, popupMargin = 5;
    private int popupDelta;
    private LoupeView loupeView;
    private LoupeWindow loupeWindow;

    public synchronized void dismissPopups() {
        popupShown = false;
        currentReference = -1;
        main.clearPopupDisplay();
        holdState = HoldState.NEUTRAL;
        loupeWindow.dismiss();
        menuWindow.dismiss();
        doInvalidate();
    }

    private synchronized void doInvalidate() {
        main.runOnUiThread(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /*************************** Dealing with the menu ********************************************/
    private int menuWidth, menuHeight;
    private MenuWindow menuWindow;
    private MenuView menuView;

    // called when the user selects an item
    public void menuSelect(int menu) {
        if (menu == 0)
            doCopy();
        else
            doLookup(menu != 1);

        holdState = HoldState.NEUTRAL;
        menuWindow.dismiss();
    }

    private void doCopy() {
        main.clipboardManager.setText(getSelectedText());
    }

    private void doLookup(boolean reverse) {
        main.doLookup(getSelectedText(), reverse);
    }

    /*************************** Dealing with Actions and Popups **********************************/
    private void doClosestAction(float x, float y) {
        dismissPopups();

        int bestRef = -1;
        int bestDistance = Integer.MAX_VALUE;

        for (int a = 0; a < par.actions.size(); a++) {
            int distance = actionDistance(a, (int) x, (int) y);

            if (distance < bestDistance) {
                bestDistance = distance;
                bestRef = a;
            }
        }

        for (int p = 0; p < par.popups.size(); p++) {
            int distance = popupDistance(p, (int) x, (int) y);

            if (distance < bestDistance) {
                bestDistance = distance;
                bestRef = p + par.actions.size();
            }
        }

        if (bestRef != -1 && bestDistance < popupSize * popupSize / 16) {
            currentReference = bestRef;

            if (currentReference < par.actions.size()) {
                Action action = par.actions.elementAt(bestRef);
                if (action.target.charAt(0) == '1')
                    main.clickToReference(action.target.substring(2), 0, 0);
                else if (action.target.charAt(0) == '2') {
                    int k = Integer.parseInt(action.target.substring(2));

                    par.foldstate.toggle(k);
                    parseText.parseAsync(content, par.foldstate);
                } else if (action.target.charAt(0) == '3') {
                    hapticFeedback();
                    playSoundFile(action.target.substring(2));
                }
            } else {
                hapticFeedback();
                popupShown = true;
                main.setPopupDisplay(this);
            }
        }
    }

    // text selection/marking stuff

    public HoldState holdState = HoldState.NEUTRAL;

    private SelectHandle beginHandle, endHandle;
    private int handleAnchor;

    private void clearSelectedText() {
        beginHandle.ln = -1;
        endHandle.ln = -1;
        handleAnchor = -1;
    }

    private void getClosestHandle(float x, float y) {
        float dx = beginHandle.x - x;
        float dy = beginHandle.y - y;
        float dist1 = dx * dx + dy * dy;

        dx = endHandle.x - x;
        dy = endHandle.y - y;

        float dist2 = dx * dx + dy * dy;

        if (Math.min(dist1, dist2) > popupSize * popupSize / 16)
            handleAnchor = -1;
        else if (dist1 < dist2) {
            handleAnchor = 0;
            beginHandle.xOffset = (int) (beginHandle.x - x);
            beginHandle.yOffset = (int) (beginHandle.y - y);
        } else {
            handleAnchor = 1;
            endHandle.xOffset = (int) (endHandle.x - x);
            endHandle.yOffset = (int) (endHandle.y - y);
        }
    }

    private void dragHandle(float x, float y) {
        SelectHandle handle;
        SelectHandle temp;

        if (handleAnchor == 0)
            handle = beginHandle;
        else
            handle = endHandle;

        getClosestChar(handle, x + handle.xOffset, y + handle.yOffset);

        if (compareHandle(beginHandle, endHandle) > 0) {
            temp = beginHandle;
            beginHandle = endHandle;
            endHandle = temp;

            handleAnchor = (handleAnchor == 0) ? 1 : 0;
        }
    }

    private int compareHandle(SelectHandle x, SelectHandle y) {
        if (x.wn != y.wn)
            return x.wn - y.wn;

        return x.cn - y.cn;
    }

    // used for both user selections and word boundary determination
    private int getClosestWord(float x, float y) {
        int closestWord = -1;
        int closestDistance = Integer.MAX_VALUE;

        for (int wn = 0; wn < par.words.size(); wn++) {
            int distance = wordDistance(wn, (int) x, (int) y);

            if (distance < closestDistance && wordContainsLetters(wn)) {
                closestDistance = distance;
                closestWord = wn;
            }
        }
        return closestWord;
    }

    private void setHandles(float x, float y) {
        // find the closest word
        int wn = getClosestWord(x, y);

        if (wn != -1) { // set initial handle words
            int cn;
            String s = par.words.get(wn).str;
            int c0 = 0;

            // skip leading non-word characters
            while (isWordChar(s.charAt(c0)) == false) c0++;

            beginHandle.wn = wn;
            beginHandle.cn = c0;
            endHandle.wn = wn;
            endHandle.cn = c0 + 1;

            // expand words to the left
            cn = c0;

            while (true) {
                if (cn == 0) {
                    if (wn != 0 && par.words.get(wn - 1).line == par.words.get(wn).line && par.words.get(wn - 1).x + par.words.get(wn - 1).width == par.words.get(wn).x) {
                        wn--;
                        cn = par.words.get(wn).str.length();
                        s = par.words.get(wn).str;
                    } else
                        break;
                }

                if (cn != 0 && isWordChar(s.charAt(cn - 1)))
                    cn--;
                else
                    break;

                beginHandle.wn = wn;
                beginHandle.cn = cn;
            }

            // expand words to the right too
            wn = endHandle.wn;
            cn = endHandle.cn;
            s = par.words.get(wn).str;

            while (true) {
                if (cn == s.length()) {
                    if (wn != par.words.size() - 1 && par.words.get(wn + 1).line == par.words.get(wn).line && par.words.get(wn).x + par.words.get(wn).width == par.words.get(wn + 1).x) {
                        wn++;
                        cn = 0;
                        s = par.words.get(wn).str;
                    } else
                        break;
                }

                if (cn != s.length() && isWordChar(s.charAt(cn)))
                    cn++;
                else
                    break;

                endHandle.wn = wn;
                endHandle.cn = cn;
            }

            beginHandle.ln = par.words.get(beginHandle.wn).line;
            endHandle.ln = par.words.get(endHandle.wn).line;

            Word word = par.words.get(beginHandle.wn);
            beginHandle.x = word.x + stringWidth(word.font, word.str.substring(0, beginHandle.cn));
            beginHandle.y = wordInsideTable(beginHandle.wn) ? word.y + lineHeight / 2 : lineHeight * beginHandle.ln + lineHeight / 2;

            word = par.words.get(endHandle.wn);
            endHandle.x = word.x + stringWidth(word.font, word.str.substring(0, endHandle.cn));
            endHandle.y = wordInsideTable(endHandle.wn) ? word.y + lineHeight / 2 : lineHeight * endHandle.ln + lineHeight / 2;
        } else {
            beginHandle.ln = -1;
            endHandle.ln = -1;
        }
    }

    private boolean wordContainsLetters(int wn) {
        String s = par.words.get(wn).str;

        for (int i = 0; i < s.length(); i++)
            if (isWordChar(s.charAt(i)))
                return true;

        return false;
    }

    private void getClosestChar(SelectHandle handle, float x, float y) {
        // find closest word first
        int wn = getClosestWord(x, y);

        // got something ?
        if (wn != -1) {
            Word word = par.words.get(wn);
            int cn;

            for (cn = 0; cn < word.str.length(); cn++)
                if (word.x + stringWidth(word.font, word.str.substring(0, cn + 1)) >= x)
                    break;

            handle.wn = wn;
            handle.ln = par.words.get(handle.wn).line;
            handle.cn = cn;
            handle.x = word.x + stringWidth(word.font, word.str.substring(0, cn));
            handle.y = wordInsideTable(handle.wn) ? word.y + lineHeight / 2 : lineHeight * handle.ln + lineHeight / 2;
        }
    }

    // does this character belong to a word ?
    private boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '\'' || ch == '-' || ch == '\u00b7';
    }

    // build string from selection
    private String getSelectedText() {
        Word word;
        String res = "";

        for (int wn = beginHandle.wn; wn <= endHandle.wn; wn++) {
            word = par.words.get(wn);

            int c1 = 0;
            int c2 = word.str.length();

            if (wn == beginHandle.wn) c1 = beginHandle.cn;
            if (wn == endHandle.wn) c2 = endHandle.cn;

            res += word.str.substring(c1, c2);
        }

        // map invalid characters to spaces
        for (int i = 0; i < res.length(); i++)
            if (res.charAt(i) < 0x20)
                res = res.substring(0, i) + " " + res.substring(i + 1);

        return res;
    }

    // squared distance from a point to the word's box
    private int wordDistance(int r, int x, int y) {
        Word word = par.words.elementAt(r);
        int x1 = word.x;
        int x2 = word.x + word.width;
        int y1 = word.y;
        int y2 = word.y + lineHeight;

        int distx, disty;

        // determine the horizontal distance to hypothetical background box
        if (x1 <= x && x <= x2) distx = 0;
        else if (x < x1) distx = x1 - x;
        else distx = x - x2;

        // vertical distance
        if (y1 <= y && y <= y2) disty = 0;
        else if (y < y1) disty = y1 - y;
        else disty = y - y2;

        return distx * distx + disty * disty;
    }

    private boolean wordInsideTable(int wn) {
        for (int tn = 0; tn < par.tables.size(); tn++)
            if (par.tables.get(tn).firstWord <= wn && wn < par.tables.get(tn).lastWord)
                return true;

        return false;
    }
}
