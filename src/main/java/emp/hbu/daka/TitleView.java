/*
 * A title bar that shows a direction string on the left and a message on the right. Each string is
 * parsed at once with parseSync by a ParseText set up for single, unwrapped white lines. When
 * flipping is on, a flip icon is drawn at the left and the direction text moves right by the bar
 * height. Touching the icon passes the click to Main and shows the pressed icon for about 200 ms.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class TitleView extends View implements ParseCustomer {
	
	private Main main;
	public ParseText parseText;
	private Paragraph dirPar;
	private Paragraph mesPar;
	private int lineHeight;
	private int lineSpacing;
	private Paint backPaint;
	private boolean flipOn = false;  // direction is animated
	private boolean flipping = false;
	private String message;
	private String direction;
	
	public TitleView(Context context) {
		super(context);
		main = (Main)context;
		message = "";
		direction = "";
		lineHeight = main.barHeight;
		lineSpacing = main.barHeight / 4;
		backPaint = new Paint();
		backPaint.setColor(0xfffe0000);
		backPaint.setStyle(Paint.Style.FILL);
		parseText = new ParseText(main, this);
		parseText.setIndent(20);
		parseText.setInitIndentStep(0);
		parseText.setInset(10);
		// Wrapping is off, so each string stays on one line of the bar.
		parseText.setWrapOn(false);
		parseText.setColor(0xffffffff);
		parseText.setTextSize(main.barHeight / 2);
		parseText.setLineHeight(lineHeight);
	}
	
	/**
	 * Left empty because both strings are parsed with parseSync, whose returned Paragraph is kept
	 * directly.
	 */
	public synchronized void setParseResult(Paragraph par) {
	}
	
	public synchronized void setDirection(String dir, boolean flipOn) {
		direction = dir;
		this.flipOn = flipOn;
		dirPar = parseText.parseSync(new StringBuffer(direction), null);
		invalidate();
	}
	
	public synchronized void setMessage(String message) {
		this.message = message;
		mesPar = parseText.parseSync(new StringBuffer(message), null);
		invalidate();
	}
	
	protected synchronized void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int inset;
		if (dirPar != null) {
			// The flip icon's left inset grows with screen density: 4, 7 or 10 pixels.
			if (main.densityDpi == DisplayMetrics.DENSITY_LOW)
				inset = 4;
			else if (main.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
				inset = 7;
			else
				inset = 10;
			if (flipOn) {
				canvas.drawBitmap(flipping ? main.flipIconDown : main.flipIcon, inset,
						(height - main.flipIcon.getHeight()) / 2, null);
			}
			for (int i = 0; i < dirPar.words.size(); i++) {
				Word word = dirPar.words.elementAt(i);
				String str = word.str;
				int x = word.x;
				canvas.drawText(str, x + (flipOn ? main.barHeight : 0), lineHeight - lineSpacing + word.y, word.font);
			}
			if (mesPar != null) {
				// right-align the message, but never overlap the direction text
				int mesX = width - 20;
				// mesX starts 20 pixels from the right edge and steps left by each word's width:
				// width 480 with words of 60 and 40 gives 380.
				for (int i = 0; i < mesPar.words.size(); i++) {
					Word word = mesPar.words.elementAt(i);
					mesX -= word.width;
				}
				Word word = dirPar.words.get(dirPar.words.size() - 1);
				int dirX = word.x + word.width;
				dirX += (flipOn ? main.barHeight : 0);
				// The message may start no further left than the end of the last direction word,
				// including the icon shift when flipping is on.
				mesX = Math.max(mesX, dirX);
				for (int i = 0; i < mesPar.words.size(); i++) {
					Word word1 = mesPar.words.elementAt(i);
					canvas.drawText(word1.str, word1.x + mesX, lineHeight - lineSpacing + word1.y, word1.font);
				}
			}
		}
	}
	
	public synchronized boolean onTouchEvent(MotionEvent event) {
		if (flipOn && event.getAction() == MotionEvent.ACTION_DOWN) {
			// Only touches in the leftmost square as wide as the view is high count; other touches
			// return false and are not consumed here.
			if (event.getX() >= getHeight())
				return false;
			main.onClick(this);
			flipping = true;
			invalidate();
			// The helper waits 200 ms on this view's monitor, which wait releases, then posts the
			// reset to the UI thread so the normal icon comes back.
			Thread thread = new Thread() {
				public void run() {
					synchronized (TitleView.this) {
						try {
							TitleView.this.wait(200);
							TitleView.this.post(new Runnable() {
								public void run() {
									synchronized (TitleView.this) {
										flipping = false;
										invalidate();
									}
								};
							});
						}
						catch (Exception ex) {}
					}
				};
			};
			thread.start();
			return true;
		}
		else
			return false;
	}

}
