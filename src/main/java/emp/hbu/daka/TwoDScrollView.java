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
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			scrollTo((int)(getScrollX() + lastX - ev.getX()), (int)(getScrollY() + lastY - ev.getY()));
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}

	// Keep the view within the child's bounds
	public void scrollTo(int x, int y) {
		View child = getChildAt(0);
		x = Math.max(0, Math.min(x, child.getWidth() - getWidth()));
		y = Math.max(0, Math.min(y, child.getHeight() - getHeight()));
		super.scrollTo(x, y);
	}
}
