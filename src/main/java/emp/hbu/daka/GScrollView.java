package emp.hbu.daka;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Vertical scroll view that forwards scrolling and viewport changes to a TextDisplay child.
 */
public class GScrollView extends ScrollView
{
	private Main main;

	public GScrollView(Context context) {
		super(context);

		// Store reference to the main activity
		main = (Main)context;

		// White background, filling the parent
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Dismiss the text display's popups while scrolling
		if (getChildAt(0) instanceof TextDisplay) {
			View textDisplay1 = getChildAt(0);
			((TextDisplay)textDisplay1).dismissPopups();
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * The TextDisplay gets the new viewport size before super handles the change.
	 */
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Inform the text display of the new viewport size
		if (getChildAt(0) instanceof TextDisplay) {
			View textDisplay1 = getChildAt(0);
			((TextDisplay)textDisplay1).setViewportSize(w, h, oldw, oldh);
		}

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Touches below the child's measured height, in the empty area under short content, go to the
	 * child with coordinates not shifted by the scroll position.
	 */
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		// Any event below the child's content is passed on to the child
		if (ev.getY() > getChildAt(0).getMeasuredHeight()) {
			View sv = getChildAt(0);
			return sv.dispatchTouchEvent(ev);
		} else {
			return super.onTouchEvent(ev);
		}
    }

}
