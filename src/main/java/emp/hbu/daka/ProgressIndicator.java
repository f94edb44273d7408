/*
 * A horizontal bar that fills red from the left, over white, in proportion to a percentage set by
 * setProgress.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class ProgressIndicator extends View {

	private int progress = 0;
	private Paint backPaint;
	private Paint linePaint;
	private Paint fillPaint;

	public ProgressIndicator(Context context) {
		super(context);
		backPaint = new Paint();
		backPaint.setColor(0xffffffff);
		backPaint.setStyle(Paint.Style.FILL);
		linePaint = new Paint();
		linePaint.setColor(0xffff0000);
		linePaint.setStyle(Paint.Style.STROKE);
		fillPaint = new Paint();
		fillPaint.setColor(0xffff0000);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public synchronized void setProgress(int value) {
		progress = value;
		invalidate();
	}

	public synchronized void resetProgress() {
		progress = 0;
		invalidate();
	}

	protected synchronized void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// progress is read as a percentage: 40 on a 250-pixel-wide view fills up to x 100, and 0
		// leaves the bar white.
		int fillTo = (int)(progress / 100.0F * width);
		canvas.drawRect(0, 0, width, height, backPaint);
		canvas.drawRect(0, 0, fillTo, height, fillPaint);
	}

}
