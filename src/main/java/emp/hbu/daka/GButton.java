/*
 * Provides a toolbar button that is either an icon button or a text button. An icon button swaps
 * between normal, down and disabled drawables. A text button is drawn as a framed rounded box:
 * white, grey when disabled, and light blue while down. The context must be a Main, which supplies
 * the bar size and handles clicks. setButtonDown shows the pressed look for 200 ms: a helper
 * thread waits, then posts the reset to the UI thread.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;

public class GButton extends Button {

    private Main main;
    private boolean down=false;
    private Paint bodyPaint;
    private Paint framePaint;
    private Drawable iconNormal;
    private Drawable iconDown;
    private Drawable iconDisabled;
    private Thread downThread;

    public GButton(Context context,String text,Drawable iconNormal,Drawable iconDown,Drawable iconDisabled) {
        super(context);

        main=(Main)context;
        // Square bar-height size with two extra pixels of height and weight 1, so buttons share
        // the bar width equally.
        setLayoutParams(new LinearLayout.LayoutParams(main.barHeight,main.barHeight+2,1));
        if (text!=null) {
            setText(text);
            setTextSize(18);
            setPadding(2,2,2,2);
        }
        if (iconNormal!=null) {
            this.iconNormal=iconNormal;
            this.iconDown=iconDown;
            this.iconDisabled=iconDisabled;
            setCompoundDrawablesWithIntrinsicBounds(iconNormal,null,null,null);
            // Leaves a left icon inset of 2, 3 or 5 pixels for low, medium and other densities.
            setPadding(main.densityDpi==DisplayMetrics.DENSITY_LOW?2:(main.densityDpi==DisplayMetrics.DENSITY_MEDIUM?3:5),0,0,0);
        }
        // Removes the default background so that only the drawing in onDraw shows.
        setBackgroundDrawable(null);
        setOnClickListener(main);
        setHapticFeedbackEnabled(true);

        framePaint=new Paint();
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setAntiAlias(true);

        bodyPaint=new Paint();
        bodyPaint.setColor(Color.WHITE);
        bodyPaint.setStyle(Paint.Style.FILL);
        bodyPaint.setAntiAlias(true);
    }

    synchronized public void setButtonDown() {
        if (down) {
            // Interrupting a helper that is still waiting makes wait throw, so it posts no reset
            // and the 200 ms restart from this call.
            if (downThread!=null) downThread.interrupt();
        }
        down=true;
        invalidate();

        // release the pressed look again after a short delay
        downThread=new Thread() {
            public void run() {
                synchronized (GButton.this) {
                    try {
                        // wait releases the monitor while it waits; the reset is posted rather
                        // than done here because views must be changed on the UI thread.
                        GButton.this.wait(200);
                        post(new Runnable() {
                            public void run() {
                                synchronized (GButton.this) {
                                    down=false;
                                    invalidate();
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        };
        downThread.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect bounds=new Rect();
        // Draws nothing when the clip area is empty.
        if (canvas.getClipBounds(bounds)) {
            if (iconNormal!=null) {
                if (down) {
                    setCompoundDrawablesWithIntrinsicBounds(iconDown,null,null,null);
                } else if (!isEnabled()) {
                    setCompoundDrawablesWithIntrinsicBounds(iconDisabled,null,null,null);
                } else {
                    setCompoundDrawablesWithIntrinsicBounds(iconNormal,null,null,null);
                }
                super.onDraw(canvas);
            } else {

                bodyPaint.setColor(Color.WHITE);
                if (!isEnabled()) bodyPaint.setColor(0xFF808080);
                if (down) bodyPaint.setColor(0xFFD0D0FF);

                Path path=new Path();
                // The box is inset 5 pixels with corners of radius 8; the fill is drawn before the
                // frame so the frame stays visible, and super draws the text on top of both.
                path.addRoundRect(new RectF(5,5,getMeasuredWidth()-5,getMeasuredHeight()-5),new float[]{8,8,8,8,8,8,8,8},Path.Direction.CW);
                canvas.drawPath(path,bodyPaint);
                canvas.drawPath(path,framePaint);

                super.onDraw(canvas);
            }
        }
    }

}
