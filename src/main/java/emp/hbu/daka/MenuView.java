/*
 * A menu view that draws a shadowed, bordered box with one text row per entry and highlights the
 * tapped row. Rows are two font sizes apart. When the finger lifts, the row under it is clamped to
 * the item range and highlighted, and its index goes to the TextDisplay through menuSelect.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.TextView;

public class MenuView extends TextView {

	private TextDisplay textDisplay;
	private int width;
	private int height;
	private int fontSize;
	/**
	 * Starts at 0; setNotSelected sets it to -1, so no row is highlighted.
	 */
	private int selectedItem;
	private String[] selectStrings;
	private int backColor = 0xffffffff;
	private int blackColor = 0xff000000;
	private int selectColor = 0xffffff00;
	private int shadowColor = 0x80000000;
	private Paint backPaint;
	private Paint blackPaint;
	private Paint selectPaint;
	private Paint shadowPaint;
	private Paint font;

	public MenuView(Context context, TextDisplay td, String[] strings, int w, int h, int fs, Paint f) {
		super(context);
		textDisplay = td;
		selectStrings = strings;
		width = w;
		height = h;
		fontSize = fs;
		font = f;
		backPaint = new Paint();
		backPaint.setColor(backColor);
		backPaint.setStyle(Paint.Style.FILL);
		backPaint.setAntiAlias(true);
		blackPaint = new Paint();
		blackPaint.setColor(blackColor);
		blackPaint.setStyle(Paint.Style.STROKE);
		blackPaint.setStrokeWidth(2);
		blackPaint.setAntiAlias(true);
		selectPaint = new Paint();
		selectPaint.setColor(selectColor);
		selectPaint.setStyle(Paint.Style.FILL);
		selectPaint.setAntiAlias(true);
		shadowPaint = new Paint();
		shadowPaint.setColor(shadowColor);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setAntiAlias(true);
	}
	
	public void setNotSelected() {
		selectedItem = -1;
	}

	protected synchronized void onDraw(Canvas canvas) {
		Rect clipBounds = new Rect();
		if (canvas.getClipBounds(clipBounds)) {
			// The shadow is offset 3 pixels down and right, and the white box is 4 pixels smaller,
			// so the shadow shows along the right and bottom edges.
			canvas.drawRect(3, 3, width, height, shadowPaint);
			canvas.drawRect(1, 1, width - 4, height - 4, backPaint);
			canvas.drawRect(1, 1, width - 4, height - 4, blackPaint);
			for (int i = 0; i < selectStrings.length; i++) {
				if (i == selectedItem)
					canvas.drawRect(new RectF(fontSize / 2, fontSize * (2 * i + 1) - 3,
							width - fontSize / 2, fontSize * (2 * i + 2)), selectPaint);
				// Row i's baseline is fontSize*(2i+2)-3: with fontSize 20, row 0 sits at y 37 and
				// row 1 at y 77, and row 0's highlight spans y 17 to 40.
				canvas.drawText(selectStrings[i], fontSize, fontSize * (2 * i + 2) - 3, font);
			}
		}
	}

	public synchronized boolean onTouchEvent(MotionEvent event) {
		float cy = event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// With fontSize 20 and y 70, (70-3-10)/20/2 = 1.425 truncates to row 1; rows out of
			// range clamp to the first or last item.
			int nr = (int)((cy - 3 - fontSize / 2) / fontSize / 2);
			if (nr >= selectStrings.length)
				nr = selectStrings.length - 1;
			if (nr < 0)
				nr = 0;
			selectedItem = nr;
			invalidate();
			textDisplay.menuSelect(nr);
		}
		// Every event is claimed, so the view keeps getting the gesture until ACTION_UP.
		return true;
	}

}
