package emp.hbu.daka;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

// This class only performs horizontal scrolling
public class GHorScrollView extends HorizontalScrollView
{
	private Main main;

	public GHorScrollView(Context context) {
		super(context);

		// Store reference to the main activity
		main = (Main)context;

		// White background, filling the parent
		setBackgroundColor(Color.WHITE);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Remove scrollbar from this view
		setHorizontalScrollBarEnabled(false);
	}

	/**
	 * Popups and a pending long click are dropped as soon as the content moves.
	 */
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Dismiss the text display's popups and long click while scrolling
		if (getChildAt(0) instanceof TextDisplay) {
			View textDisplay1 = getChildAt(0);
			((TextDisplay)textDisplay1).dismissPopups();
    		((TextDisplay)textDisplay1).clearLongClick();
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * The child sees every event first. While its holdState is HOLD1 or HOLD2, its result is
	 * returned and this view does not scroll.
	 */
	public synchronized boolean onTouchEvent(MotionEvent ev) {
		View view = getChildAt(0);
		boolean handled = view.dispatchTouchEvent(ev);
		HoldState hs = ((TextDisplay)view).holdState;

		// While a hold is active the text display handles the event instead of the scroll view
		if (view instanceof TextDisplay) {
			if ((hs == HoldState.HOLD1) || (hs == HoldState.HOLD2)) {
				return handled;
			} else {
				return super.onTouchEvent(ev);
			}
		} else {
			return super.onTouchEvent(ev);
		}
    }

}
