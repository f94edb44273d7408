/*
 * Draws a circular magnifier: a framed disc of diameter width in which the TextDisplay is drawn at
 * twice its size around the point given to setPosition, which stores it and requests a redraw.
 */
package emp.hbu.daka;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.TextView;

public class LoupeView extends TextView {
    
    private TextDisplay textDisplay;
    private int x;
    private int y;
    private int width;
    private int backColor = 0xffe0e0ff;
    private int blackColor = 0xff000000;
    private Paint backPaint;
    private Paint blackPaint;
    
    
    public LoupeView(Context context, TextDisplay textDisplay, int w) {
        super(context);
        this.textDisplay = textDisplay;
        width = w;
        backPaint = new Paint();
        backPaint.setColor(backColor);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        blackPaint = new Paint();
        blackPaint.setColor(blackColor);
        blackPaint.setStyle(Paint.Style.STROKE);
        blackPaint.setAntiAlias(true);
    }
    
    
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        invalidate();
    }
    
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        
        Rect r = new Rect();
        if (!canvas.getClipBounds(r)) return;
        
        canvas.drawCircle(width/2,width/2,width/2,backPaint);
        canvas.drawCircle(width/2,width/2,width/2-1,blackPaint);
        canvas.drawCircle(width/2,width/2,width/2-4,blackPaint);
        
        Path path = new Path();
        path.addCircle(width/2,width/2,width/2-4,Path.Direction.CW);
        // Clipping to the inner circle keeps the magnified text inside the inner ring.
        canvas.clipPath(path);
        
        canvas.save();
        canvas.translate(width/2,width/2);
        canvas.scale(2f,2f);
        // These transforms map text point (x,y) to the disc centre: with width 100, (x+10,y) lands
        // at (70,50).
        canvas.translate(-x,-y);
        
        textDisplay.draw(canvas);
        
        canvas.restore();
    }
    
    
}
