package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ClippedLine extends MapElement {
    MapElement endPoint;
    private Paint linePaint;

    public ClippedLine(MapElement parent, MapElement endPoint, MapTheme theme) {
        super(parent, theme);
        this.endPoint = endPoint;
        // A copy of the fill paint, so changing the stroke width here never changes the theme's
        // paint.
        this.linePaint = new Paint(theme.fillPaint);
    }

    /*
        Returns true if the line intersects at any point with the given rectangle
     */
    private boolean intersectsRect(Rect rect){
        double leftX = parent.x;
        double rightX = endPoint.x;

        if(parent.x > endPoint.x) {
            leftX = endPoint.x;
            rightX = parent.x;
        }

        if(rightX > rect.right) rightX = rect.right;
        if(leftX < rect.left) leftX = rect.left;

        if(leftX > rightX) return false; // the line isn't in the rect's horizontal range

        double leftY = parent.y;
        double rightY = endPoint.y;

        double denominator = endPoint.x - parent.x;

        // Calculate the line's equation to know the Y position at leftX and rightX
        if(Math.abs(denominator) > 0){
            double m = (endPoint.y - parent.y) / (endPoint.x - parent.x);
            double b = parent.y - m * parent.x;

            leftY = m * leftX + b;
            rightY = m * rightX + b;
        }

        // Swap leftY and rightY if necessary, so that leftY holds the larger value
        if(!(leftY > rightY)){
            double temp = leftY;
            leftY = rightY;
            rightY = temp;
        }

        if(leftY > rect.bottom)  leftY = rect.bottom;
        if(rightY < rect.top)  rightY = rect.top;
        if(rightY > leftY) return false; // the line isn't in the rect's vertical range

        // If it reaches this far, it can only intersect the rect's range
        return true;
    }

    @Override
    public void onMoveStart() {

    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // Always derived from the theme's width, so repeated calls do not compound.
        this.linePaint.setStrokeWidth(theme.fillPaint.getStrokeWidth() * scale);
    }

    @Override
    public void draw(Canvas canvas, Rect bounds, double time) {
        if(!intersectsRect(bounds)) return;
        canvas.drawLine(parent.getStartX() * this.scale, parent.getStartY() * this.scale, endPoint.getStartX() * this.scale, endPoint.getStartY() * this.scale, linePaint);
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Lines can never be hit by a touch.
        return false;
    }
}
