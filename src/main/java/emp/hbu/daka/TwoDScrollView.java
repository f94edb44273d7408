package emp.hbu.daka;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// A frame whose one child may be larger than itself both ways, scrolled both ways by dragging
public class TwoDScrollView extends FrameLayout {

	private float lastX, lastY;

	public TwoDScrollView(Context context) {
		super(context);
	}

	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// The parent's specs are dropped: the child takes its own size both ways, however large.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// whole pixels only; the rest of the step stays in the last point for the next move
			int dx = (int)(lastX - ev.getX()), dy = (int)(lastY - ev.getY());
			scrollTo(getScrollX() + dx, getScrollY() + dy);
			lastX -= dx;
			lastY -= dy;
		} else {
			// Down, up and every other non-move action take a fresh start point, so a new drag
			// never jumps.
			lastX = ev.getX();
			lastY = ev.getY();
		}
		return true;
	}

	// Keep the view within the child's bounds
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		// A child narrower than the frame gives a negative upper bound, and the max pins x to 0. A
		// 500 px child in a 300 px frame allows 0 to 200.
		x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
		y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		super.scrollTo(x, y);
	}
}
