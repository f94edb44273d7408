/*
 * A status view that paints a green progress fill from the left behind the view's own text.
 * setProgress can be called from any thread: it stores the percentage and posts the redraw to the
 * UI thread. onSizeChanged records the size that onDraw uses.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.TextView;

public class SplashStatus extends TextView {

	private Main main;
	private int whiteColor = 0xffffffff;
	private int greenColor = 0xff80ff80;
	private int blackColor = 0xff000000;
	private Paint whitePaint;
	private Paint greenPaint;
	private Paint blackPaint;
	private int width, height;
	private int progress = 0;

	public SplashStatus(Context context) {
		super(context);
		main = (Main) context;
		whitePaint = new Paint();
		whitePaint.setColor(whiteColor);
		whitePaint.setStyle(Paint.Style.FILL);
		whitePaint.setAntiAlias(true);
		greenPaint = new Paint();
		greenPaint.setColor(greenColor);
		greenPaint.setStyle(Paint.Style.FILL);
		greenPaint.setAntiAlias(true);
		blackPaint = new Paint();
		blackPaint.setColor(blackColor);
		blackPaint.setStyle(Paint.Style.STROKE);
		// The text is half of Main's bar height, so the context must be a Main.
		blackPaint.setTextSize(main.barHeight / 2);
		blackPaint.setAntiAlias(true);
	}

	public synchronized void setProgress(int nr) {
		progress = nr;
		doInvalidate();
	}

	private synchronized void doInvalidate() {
		// invalidate has to run on the UI thread, so the request is posted there rather than made
		// on the caller's thread.
		main.runOnUiThread(new Runnable() {
			public void run() {
				invalidate();
			};
		});
	}

	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w;
		height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected synchronized void onDraw(Canvas canvas) {
		Rect clipBounds = new Rect();
		if (canvas.getClipBounds(clipBounds)) {
			canvas.drawColor(whiteColor);
			// The fill width uses integer math: 37 percent of 300 pixels gives 111.
			canvas.drawRect(0, 0, width * progress / 100, height, greenPaint);
			String txt = (String) getText();
			// With height 40 and text size 16 the baseline is 40-(24*2/3) = 24.
			canvas.drawText(txt, 10, height - (height - blackPaint.getTextSize()) * 2 / 3, blackPaint);
		}
	}

}
