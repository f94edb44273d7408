/*
 * A plain view that paints the words of a popup's paragraph on a white background. setContent
 * supplies the paragraph that onDraw reads, so it has to be called before the view is first drawn.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class PopupDisplay extends View {
	
	private Main main;
	private int backColor = 0xffffffff;
	private int blackColor = 0xff000000;
	private Paint blackPaint;
	private int lineHeight;
	private int lineSpacing = 6;
	private Paragraph par;
	
	public PopupDisplay(Context context, int height) {
		super(context);
		main = (Main)context;
		lineHeight = height;
		blackPaint = new Paint();
		blackPaint.setColor(blackColor);
		blackPaint.setStyle(Paint.Style.STROKE);
	}
	
	public void setContent(Popup popup) {
		par = popup.par;
	}

	public void setLineHeight(int height) {
		lineHeight = height;
	}

	protected synchronized void onDraw(Canvas canvas) {
		Rect clipBounds = new Rect();
		if (canvas.getClipBounds(clipBounds)) {
			canvas.drawColor(backColor);
			for (int k = 0; k < par.words.size(); k++) {
				Word word = par.words.elementAt(k);
				// Baselines sit lineSpacing above the bottom of one line height, shifted down by
				// each word's y: lineHeight 30 and y 0 give baseline 24.
				canvas.drawText(word.str, word.x, lineHeight - lineSpacing + word.y, word.font);
			}
		}
	}

}
