package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ClippedLine extends MapElement {
    MapElement endPoint;
    private Paint linePaint;

    public ClippedLine(MapElement parent, MapElement endPoint, Theme theme) {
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
        double leftX = parent.getStartX() * scale;
        double rightX = endPoint.getStartX() * scale;

        if(parent.getStartX() * scale > endPoint.getStartX() * scale) {
            leftX = endPoint.getStartX() * scale;
            rightX = parent.getStartX() * scale;
        }

        if(rightX > rect.right) rightX = rect.right;
        if(leftX < rect.left) leftX = rect.left;

        if(leftX > rightX) return false; // the line isn't in the rect's horizontal range

        double leftY = parent.getStartY() * scale;
        double rightY = endPoint.getStartY() * scale;

        double denominator = endPoint.getStartX() * scale - parent.getStartX() * scale;

        // Calculate the line's equation to know the Y position at leftX and rightX
        if(Math.abs(denominator) > 0){
            double m = (endPoint.getStartY() * scale - parent.getStartY() * scale) / (endPoint.getStartX() * scale - parent.getStartX() * scale);
            double b = parent.getStartY() * scale - m * parent.getStartX() * scale;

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
