package emp.hbu.daka;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

// This class only performs vertical scrolling
public class GVerScrollView extends ScrollView
{
	/**
	 * Child 0 must be a GHorScrollView whose child 0 is a TextDisplay; the casts below rely on it.
	 */
	private Main main;

    public GVerScrollView(Context context) {
		super(context);

		// Store reference to the main activity
		main = (Main)context;

		// White background, filling the parent
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Dismiss the text display's popups and long click while scrolling
		View hsv = getChildAt(0);
		View textDisplay1 = ((GHorScrollView)hsv).getChildAt(0);

		((TextDisplay)textDisplay1).dismissPopups();
    	((TextDisplay)textDisplay1).clearLongClick();

		super.onScrollChanged(l, t, oldl, oldt);
	}

	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Re-layout the horizontal scroller and inform the text display of the new viewport size
		View hsv = getChildAt(0);
		// The horizontal scroller is re-laid out so it picks up the new height.
		hsv.requestLayout();

		View textDisplay1 = ((GHorScrollView)hsv).getChildAt(0);

		((TextDisplay)textDisplay1).setViewportSize(w, h, oldw, oldh);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	public synchronized boolean onTouchEvent(MotionEvent ev) {
		// Any event below the content is shifted by the scroll offsets and passed to the text display

		if (ev.getY() > getChildAt(0).getMeasuredHeight()) {
			View hsv = getChildAt(0);
			int x = hsv.getScrollX();
			int y = getScrollY();
			View textDisplay1 = ((GHorScrollView)hsv).getChildAt(0);
			// Adds the inner horizontal scroll and this view's vertical scroll to map the touch
			// into TextDisplay content coordinates, e.g. (10, 500) with scrolls (200, 300) arrives
			// as (210, 800).
			ev.offsetLocation(x, y);
			return textDisplay1.dispatchTouchEvent(ev);
		} else {
			View hsv = getChildAt(0);
			int x = hsv.getScrollX();
			View textDisplay1 = ((GHorScrollView)hsv).getChildAt(0);
			HoldState hs = ((TextDisplay)textDisplay1).holdState;

			// While a hold is active the text display handles the event instead of the scroll view
			if (textDisplay1 instanceof TextDisplay) {
				// During a hold the event skips both scroll views, so the content does not move
				// while the TextDisplay handles the drag.
				if ((hs == HoldState.HOLD1) || (hs == HoldState.HOLD2)) {
					int y = getScrollY();
					ev.offsetLocation(x, y);
					return textDisplay1.dispatchTouchEvent(ev);
				} else {
					// Otherwise this view scrolls vertically, and horizontal scrolling is left to
					// GHorScrollView.
					return super.onTouchEvent(ev);
				}
			} else {
				return super.onTouchEvent(ev);
			}
		}
    }

}
