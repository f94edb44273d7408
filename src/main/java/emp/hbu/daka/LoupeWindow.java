/*
 * Shows a LoupeView in a square popup of side width and moves it so the magnified spot stays
 * beside the finger without crossing the screen's left or top edge. Points in the right half are
 * mirrored, so one case handles both sides.
 */
package emp.hbu.daka;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class LoupeWindow extends PopupWindow {
    
    private LoupeView loupeView;
    private TextDisplay textDisplay;
    private int screenWidth, screenHeight;
    private int width;
    private int[] location = new int[2];
    
    
    public LoupeWindow(Context context, TextDisplay textDisplay, LoupeView loupeView, int width) {
        super(loupeView,width,width);
        
        this.textDisplay = textDisplay;
        this.loupeView = loupeView;
        this.width = width;
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
    }
    
    public void setPosition(int x, int y) {
        
        loupeView.setPosition(x,y);
        
        textDisplay.getLocationOnScreen(location);
        double r = (width/2);
        double xx = location[0]+x;
        double yy = location[1]+y;
        
        boolean flip = false;
        if (xx > screenWidth/2) {
            xx = screenWidth-xx;
            flip = true;
        }
        
        // By default the centre sits one radius above the touch point. Near an edge the centre is
        // clamped to r from it and moved along the circle of radius r around the touch point: r
        // 50, xx 30, yy 200 give centre (50, 154.2), exactly 50 from (30,200).
        double x2 = xx;
        double y2 = yy-r;
        
        if (x2 < r) {
            x2 = r;
            y2 = yy-Math.sqrt((2*r-xx)*xx);
        }
        
        if (y2 < r) {
            y2 = r;
            x2 = xx+Math.sqrt((2*r-yy)*yy);
        }
        
        if (flip) x2 = screenWidth-x2;
        
        // Sizes of -1 keep the popup's size; only its top-left corner moves.
        update((int)(x2-r),(int)(y2-r),-1,-1);
    }
    
}
