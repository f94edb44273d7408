/*
 * Provides a toggle button whose off and on labels come from one '#'-separated string, sized from
 * the activity's bar height. It paints its own white rounded frame, grey when disabled, behind the
 * label, and sends clicks to the main activity.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class GToggleButton extends ToggleButton
{
	private Main main;

    private Paint framePaint, bodyPaint;

    private String text[];

    public GToggleButton(Context context, String textSource) {
        super(context);

        main = (Main)context;
        // For example, "A#B" gives off label "A" and on label "B". The source needs at least one
        // '#', or reading text[1] fails.
        text = textSource.split("#");

        setLayoutParams(new LinearLayout.LayoutParams(main.barHeight, main.barHeight + 2, 1.0f));
        setTextOff(text[0]);
        setTextOn(text[1]);
        setTextSize(18);
        setPadding(2, 2, 2, 2);
        // Removing the stock background leaves only the frame drawn in onDraw.
        setBackgroundDrawable(null);
		setOnClickListener(main);
		setHapticFeedbackEnabled(true);

        framePaint = new Paint();
        framePaint.setColor(Color.BLACK);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2);
        framePaint.setAntiAlias(true);

        bodyPaint = new Paint();
        bodyPaint.setColor(Color.WHITE);
        bodyPaint.setStyle(Style.FILL);
        bodyPaint.setAntiAlias(true);
    }

    public void onDraw(Canvas canvas) {
        Rect bounds = new Rect();
        if (canvas.getClipBounds(bounds)) {
            // The body colour is reset on every draw, because a disabled draw leaves the shared
            // paint grey.
            bodyPaint.setColor(Color.WHITE);
            if (!isEnabled()) bodyPaint.setColor(0xff808080);

            // Rounded frame inset by 5 pixels
            Path path = new Path();
            path.addRoundRect(
                new RectF(5, 5, getMeasuredWidth() - 5, getMeasuredHeight() - 5),
                new float[] { 8, 8, 8, 8, 8, 8, 8, 8 }, Direction.CW
            );
            // Fill comes before the outline, and super.onDraw comes last, so the label is painted
            // on top of the frame.
            canvas.drawPath(path, bodyPaint);
            canvas.drawPath(path, framePaint);

            super.onDraw(canvas);
        }
    }

}
