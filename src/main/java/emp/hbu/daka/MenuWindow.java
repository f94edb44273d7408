/*
 * A popup window that shows a MenuView, placed relative to the TextDisplay's screen position.
 */
package emp.hbu.daka;

import android.content.Context;
import android.widget.PopupWindow;

public class MenuWindow extends PopupWindow {
	
	private TextDisplay textDisplay;
	private MenuView menuView;
	private int[] location = new int[2];

	public MenuWindow(Context context, TextDisplay td, MenuView mv, int width, int height) {
		super(mv, width, height);
		textDisplay = td;
		menuView = mv;
	}

	public void setPosition(int x, int y) {
		textDisplay.getLocationOnScreen(location);
		// Turns view-relative offsets into screen coordinates; -1 keeps the current width and
		// height.
		update(location[0] + x, location[1] + y, -1, -1);
		menuView.setNotSelected();
	}
			
}
