/*
 * Caches this node's square in scaled canvas coordinates, and update, onScaleChanged and onLayout
 * all recompute it. The cached Rect and RectF are what draw uses for culling and placement, what
 * hitTest checks, and what getBounds and getRect return. So any change to scale or position shows
 * only after one of those three calls. The outline paint and the colour reported by getColor both
 * start from colour set 2 of the node's theme palette, and setColor or a null setIcon overwrites
 * them.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A square node, 300 units wide, that draws its bitmap or the theme placeholder. When level is 2
 * it also draws a circular outline.
 */
public class BitmapNode extends NodeRenderer {
    /**
     * A null icon is valid: draw then uses the theme's placeholder bitmap.
     */
    private Bitmap icon;
    /**
     * getBounds returns this same object rather than a copy, so callers see it change on the next
     * recompute.
     */
    private Rect bounds = new Rect();
    private RectF boundsF = new RectF();
    private Paint paint;
    private int color;

    public BitmapNode(MindMapNodeData data, MindMapNode node) {
        super(data, node);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(20);
        paint.setStyle(Paint.Style.STROKE);
        // The outline uses a blend of colour set 2, while the colour field keeps that set's base
        // colour. The two start out different and are only made equal by setColor.
        paint.setColor(node.getTheme().getPalette().getColorSet(2).blendColor(-1.0f));

        color = node.getTheme().getPalette().getColorSet(2).getBaseColor();
    }

    private void updateBounds(){
        float scale = getNode().getScale();
        float centerX = getNode().getStartX() * scale;
        float centerY = getNode().getStartY() * scale;

        // The square is centred on the scaled start point with side 300 * scale. For example,
        // start (100, 200) at scale 0.5 gives centre (50, 100), half-side 75 and bounds (-25, 25,
        // 125, 175).
        bounds.set((int) (centerX - (300 * scale / 2)),
                   (int) (centerY - (300 * scale / 2)),
                   (int) (centerX + (300 * scale / 2)),
                   (int) (centerY + (300 * scale / 2)));
        boundsF.set(bounds);
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;

        // Clearing the icon puts both colours back to the theme's, dropping any colour set through
        // setColor.
        if(icon == null){
            paint.setColor(getNode().getTheme().getPalette().getColorSet(2).blendColor(-1.0f));
            color = getNode().getTheme().getPalette().getColorSet(2).getBaseColor();
        }
    }

    @Override
    public void draw(Canvas canvas, int level, Rect bounds, double time) {
        // The culling uses bounds from the last update, onScaleChanged or onLayout, not the current
        // node position.
        if(!Rect.intersects(bounds, this.bounds))
            return;
        float scale = getNode().getScale();
        float centerX = getNode().getStartX() * scale;
        float centerY = getNode().getStartY() * scale;

        Bitmap icon = this.icon != null ? this.icon : getNode().getTheme().getPlaceholder();
        // A null source rect draws the whole bitmap, stretched into the cached square whatever its
        // aspect ratio.
        canvas.drawBitmap(icon, null, this.bounds, null);

        if(level == 2){
            // The radius is half the cached width, so the circle is inscribed in the square drawn
            // above.
            canvas.drawCircle(centerX, centerY, boundsF.width() / 2, paint);
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        return this.bounds.contains(x, y);
    }

    @Override
    public int getWidth() {
        return 300;
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Unlike the constructor, this gives the reported colour and the outline the same value.
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(this.color);
    }

    @Override
    public void update() {
        updateBounds();
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void onScaleChanged() {
        updateBounds();
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public RectF getRect() {
        return boundsF;
    }

    @Override
    public void onLayout() {
        updateBounds();
    }
}
