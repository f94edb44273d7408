/*
 * Provides a single-line search field whose size, padding and text size are picked from the
 * activity's screen density. It paints a clear-cross icon at the right edge and a grey prompt
 * while the field is empty. Each edit is reported to the activity through `main.textChanged()` and
 * each editor action through `main.textCompleted()`, unless `setSensitive(false)` has been called.
 * When `main.simulator` is set, a trailing `;`, `[` or `'` is swapped for `æ`, `å` or `ø`. Lifting
 * a finger over the cross shows a pressed icon, and half a second later the text is cleared on the
 * UI thread.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GEditText extends EditText
{
    private Main main;

    private Paint framePaint;
    private Paint bodyPaint;
    private Paint downPaint;
    private Paint promptPaint;

    private boolean down = false;
    private boolean sensitive = true;

    private String prompt;
    private int centerOffset, iconSize, extraOffset, textSize;

    public GEditText(Context context, String prompt) {
        super(context);

        main = (Main)context;
        this.prompt = prompt;

        // Each value is picked per density, and any density other than low, medium or high uses
        // the last branch. For a medium screen this gives centerOffset 19, iconSize 24,
        // extraOffset 0 and textSize 16.
        centerOffset = (main.densityDpi == DisplayMetrics.DENSITY_LOW ? 16 :
                        (main.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? 19 :
                        (main.densityDpi == DisplayMetrics.DENSITY_HIGH ? 30 : 30)));
        iconSize = (main.densityDpi == DisplayMetrics.DENSITY_LOW ? 16 :
                    (main.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? 24 :
                    (main.densityDpi == DisplayMetrics.DENSITY_HIGH ? 32 : 32)));
        extraOffset =    (main.densityDpi == DisplayMetrics.DENSITY_LOW ? -5 :
                          (main.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? 0 :
                          (main.densityDpi == DisplayMetrics.DENSITY_HIGH ? 12 : 25)));
		textSize =       (main.densityDpi == DisplayMetrics.DENSITY_LOW ? 18 :
						  (main.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? 16 :
						  (main.densityDpi == DisplayMetrics.DENSITY_HIGH ? 18 : 12)));

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, main.barHeight, 10.0f));
        setInputType(InputType.TYPE_CLASS_TEXT);
        setFocusable(true);
        setTextSize(textSize);
        addTextChangedListener(textWatcher);
        setOnEditorActionListener(onEditorActionListener);

        // Set custom background
        Bitmap bmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.inbox);
        byte[] chunk = bmp.getNinePatchChunk();
        // The padding rect's left edge, centerOffset + extraOffset (19 on a medium screen), sets
        // where typed text starts, leaving room for the prompt's starting column.
        NinePatchDrawable bgDrawable = new NinePatchDrawable(bmp, chunk, new Rect(centerOffset + extraOffset, 2, 5, 2), null);
        setBackgroundDrawable(bgDrawable);

        // Create pens
        framePaint = new Paint();
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setAntiAlias(true);

        bodyPaint = new Paint();
        bodyPaint.setColor(Color.WHITE);
        bodyPaint.setStyle(Style.FILL);
        bodyPaint.setAntiAlias(true);

        downPaint = new Paint();
        downPaint.setColor(0xffd0d0ff);
        downPaint.setStyle(Style.FILL);
        downPaint.setAntiAlias(true);

        promptPaint = new Paint();
        promptPaint.setColor(0xffd0d0d0);
        promptPaint.setTextSize(main.barHeight / 2);
        promptPaint.setAntiAlias(true);
    }

    public void setSensitive(boolean s) {
        sensitive = s;
    }

    private TextWatcher textWatcher = new TextWatcher()
    {
        public void afterTextChanged(Editable s) {
            // Dummy
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Dummy
        }

        // Setting the replaced text re-enters this method, and the recursion stops because the new
        // last character is not one of `;`, `'` or `[`. The length is unchanged, so pos stays
        // valid for placing the caret at the end.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (sensitive) {
                // Simulate special key-handling for ;'[
                if (main.simulator) {
                    String str = getText().toString();
                    int pos = str.length();

                    if ((pos > 0) && (-1 != ";'[".indexOf(str.charAt(pos - 1)))) {
                        switch(str.charAt(pos - 1)) {
                        case ';':
                            str = str.substring(0, pos - 1) + "æ";
                            break;
                        case '[':
                            str = str.substring(0, pos - 1) + "å";
                            break;
                        case '\'':
                            str = str.substring(0, pos - 1) + "ø";
                            break;
                        }

                        setText(str);
                        setSelection(pos, pos);
                    }
                }

                // Runs for every change while sensitive, whether or not a character was replaced.
                main.textChanged();
            }
        }
    };

    /**
     * Returning false lets the default editor-action handling still run after the activity is
     * told.
     */
    private OnEditorActionListener onEditorActionListener = new OnEditorActionListener()
    {
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
	        main.textCompleted();
			return false;
		}
    };

    /**
     * Draws only when the clip bounds are non-empty. The icon centre sits centerOffset from the
     * right edge, and its vertical centring uses the height of `main.flipIcon`. The pressed image
     * wins over the enabled/disabled choice.
     */
    public synchronized void onDraw(Canvas canvas) {
        Rect bounds = new Rect();
        if (canvas.getClipBounds(bounds)) {
	        int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			int offset = main.densityDpi == DisplayMetrics.DENSITY_LOW ? 1 : 3;

			// Draw icon
			canvas.drawBitmap(
				down ? main.searchCrossDown : (getText().length() != 0 ? main.searchCross : main.searchCrossDisabled),
				width - centerOffset - iconSize / 2, (height - main.flipIcon.getHeight()) / 2 + 0.5f, null
			);

			// Draw prompt
			if (getText().length() == 0) { // Draw prompt
				// The baseline at three quarters of the height, minus 1 or 3 pixels by density,
				// places the prompt over the empty field.
				canvas.drawText(
					prompt, centerOffset, (3 * height) / 4 - offset, promptPaint
				);
			}

			// Now draw the text from super
			super.onDraw(canvas);
        }
    }

    // A tap on the cross icon clears the text after a short highlight
    public synchronized boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
	        int x = (int)e.getX();
			int width = getMeasuredWidth();

	        // The hit zone is everything right of width - centerOffset - iconSize. With width 300
	        // on a medium screen, that means x > 257.
	        if (x > width - centerOffset - iconSize) {
		        down = true;

				// The sleep runs off the UI thread so the pressed icon stays visible. The clear is
				// then posted back, because view changes belong on the UI thread.
				Thread thread = new Thread() {
					public void run() {
						try { Thread.sleep(500); } catch (Exception e) { }
						GEditText.this.post(new Runnable() {
							public void run() {
								synchronized (GEditText.this) {
									down = false;
									GEditText.this.setText("");
									GEditText.this.invalidate();
								}
							}
						});
					}
				}; thread.start();

				// Redraws now to show the pressed icon until the posted reset runs.
				invalidate();
			}
        }

        // The event still reaches EditText, so cursor placement and focus work even on an icon
        // tap.
        return super.onTouchEvent(e);
    }

}
