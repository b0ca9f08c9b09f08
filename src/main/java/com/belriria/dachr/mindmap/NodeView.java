/*
 * Renders one mind-map node as a rounded rectangle with its title and, when the node has a note, a
 * small circle at its top-right corner. Sizes come from the title's measured bounds at the theme's
 * text size, scaled by the node's scale and offset to its position. hitRect is copied from
 * whichever rect the current level uses and serves both hit testing and culling in draw.
 * onTitleChanged or onLayout has to run before draw, since displayText and the text rects are only
 * filled there.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class NodeView extends NodeRenderer {

    /**
     * Sized from the full title bounds and drawn at level 2.
     */
    protected RectF primaryRect;
    /**
     * Sized from the truncated title bounds, drawn at other levels and returned by getRect.
     */
    protected RectF secondaryRect;
    Rect textBounds;
    Rect textRect;
    String displayText;
    Paint textPaint;
    Paint fillPaint;
    Paint strokePaint;
    private float[] charWidths;
    Rect hitRect;

    /**
     * Constructs a node to be used inside a render tree.
     *
     * @param data The data backing the layout tree.
     * @param node The node of the containing layout tree.
     */
    public NodeView(MindMapNodeData data, MindMapNode node) {
        super(data, node);
        primaryRect = new RectF();
        secondaryRect = new RectF();
        textPaint = new Paint();
        // Copies the theme paint, so the size and color changes made here leave the shared theme
        // paint untouched.
        textPaint.set(node.getTheme().textPaint);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        // Base width at scale 1; onScaleChanged multiplies it by the node scale.
        strokePaint.setStrokeWidth(20.0F);
        strokePaint.setStyle(Paint.Style.STROKE);
        applyColors(node.getTheme().getPalette().getColorSet(getNode().getColor()));

        textBounds = new Rect();
        textRect = new Rect();
        hitRect = new Rect();
    }

    /**
     * Applies the colors of the given scheme to the paints.
     */
    private void applyColors(ColorScheme colors) {
        // The fill blend factor grows with depth: depth 0 gives 0, depth 3 gives 1.0, depth 6
        // gives 2.0.
        fillPaint.setColor(colors.blendColor(getNode().getDepth() / 3.0f));
        textPaint.setColor(colors.getTextColor());
        strokePaint.setColor(colors.blendColor(-1));
    }

    /**
     * Processes the text under the Note-indicator assumption, and truncates it if needed.
     */
    private void truncateText() {
        String nodeTitle = getNode().getTitle();
        // Crop the text if it's too long and add "..."
        float widthAcc = 0;
        charWidths = new float[nodeTitle.length()];
        // Widths are measured with the theme paint, not textPaint, so truncation does not depend
        // on the scale-based size set in onScaleChanged.
        getNode().getTheme().textPaint.getTextWidths(nodeTitle, charWidths);
        int i = 0;
        for (; i < nodeTitle.length(); i++) {
            widthAcc += charWidths[i];
            // Stops at the first character that pushes the total past 550, and that character is
            // excluded. With 40-unit characters, the 14th brings the total to 560, so 13
            // characters are kept and "..." is appended.
            if (widthAcc > 550.0F) {
                break;
            }
        }
        String newTitle = nodeTitle.substring(0, i);
        if (newTitle.length() < nodeTitle.length()) {
            newTitle += "...";
        }
        // textRect is measured on the cut title including "...", so secondaryRect fits the shorter
        // text.
        getNode().getTheme().textPaint.getTextBounds(newTitle, 0, newTitle.length(), textRect);
        displayText = newTitle;
    }

    /**
     * Updates the local primary and secondary rects relative to this node's position.
     */
    protected void updateRects() {
        float x = getNode().getStartX();
        float y = getNode().getStartY();
        float scale = getNode().getScale();
        int level = getNode().getLevel();
        computeBounds(textRect, secondaryRect);
        computeBounds(textBounds, primaryRect);
        // computeBounds centers both rects on the origin; the offset moves them to the node's
        // start point in scaled coordinates.
        primaryRect.offset(x * scale, y * scale);
        secondaryRect.offset(x * scale, y * scale);
        // Levels other than 1 and 2 leave hitRect as it was.
        if (level == 2) {
            hitRect.set((int) primaryRect.left, (int) primaryRect.top, (int) primaryRect.right, (int) primaryRect.bottom);
        } else if (level == 1) {
            hitRect.set((int) secondaryRect.left, (int) secondaryRect.top, (int) secondaryRect.right, (int) secondaryRect.bottom);
        }
    }

    @Override
    public void draw(Canvas canvas, int level, Rect cullBounds, double time) {
        // hitRect lies in the same scaled space as the rects, so a node whose box misses
        // cullBounds draws nothing.
        if (!Rect.intersects(cullBounds, hitRect)) {
            return;
        }
        float nodeScale = getNode().getScale();
        String nodeTitle = getNode().getTitle();
        String nodeNote = getNode().getNote();
        if (level == 2) {
            canvas.drawRoundRect(primaryRect, nodeScale * 60.0F, nodeScale * 60.0F, fillPaint);
            // textBounds is relative to the baseline, so subtracting its scaled center moves the
            // baseline down until the glyphs sit vertically centered.
            canvas.drawText(nodeTitle, primaryRect.centerX(), primaryRect.centerY() - (textBounds.exactCenterY() * nodeScale), textPaint);
            canvas.drawRoundRect(primaryRect, nodeScale * 60.0F, nodeScale * 60.0F, strokePaint);
            if(nodeNote.equals("")) {return;}
            canvas.drawCircle(primaryRect.right, primaryRect.top, nodeScale * 20.0F, strokePaint);
        } else {
            canvas.drawRoundRect(secondaryRect, 60.0F * nodeScale, 60.0F * nodeScale, fillPaint);
            // Text is placed at primaryRect's center; both rects are centered on the same point,
            // so this also centers it in secondaryRect.
            canvas.drawText(displayText, primaryRect.centerX(), primaryRect.centerY() - (textBounds.exactCenterY() * nodeScale), textPaint);
            if(nodeNote.equals("")) {return;}
            canvas.drawCircle(secondaryRect.right, secondaryRect.top, nodeScale * 20.0F, strokePaint);
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        return hitRect.contains(x, y);
    }

    @Override
    public void update() {
        updateRects();
    }

    /**
     * Recompute node bounds for a certain bounding rectangle.
     *
     * @param boundingRect The bounding rectangle.
     * @param bounds       The output rectangle.
     */
    protected void computeBounds(Rect boundingRect, RectF bounds) {
        float scale = getNode().getScale();
        // These are integer steps: a 301 by 60 text gives w = max(401,170)/2 = 200 and h =
        // max(110,170)/2 = 85, so 170 is the minimum extent on each axis.
        float w = Math.max(boundingRect.width() + 100, 170) / 2;
        float h = Math.max(boundingRect.height() + 50, 170) / 2;

        // At scale 0.5 that example becomes (-100, -42, 100, 42), because the casts truncate -42.5
        // and 42.5 toward zero.
        bounds.set((int) (-w * scale), (int) (-h * scale), (int) (w * scale), (int) (h * scale));

    }

    @Override
    public void onScaleChanged() {
        // Rects are rebuilt from the new scale. Text and stroke sizes then follow at 70 and 20
        // units per unit of scale.
        updateRects();
        float scale = getNode().getScale();
        textPaint.setTextSize(70.0F * scale);
        strokePaint.setStrokeWidth(20.0F * getNode().getScale());
    }

    @Override
    public Rect getBounds() {
        return hitRect;
    }

    @Override
    public void onTitleChanged() {
        String nodeTitle = getNode().getTitle();
        getNode().getTheme().textPaint.getTextBounds(nodeTitle, 0, nodeTitle.length(), textBounds);
        truncateText();
        updateRects();
    }

    @Override
    public int getWidth() {
        // Matches the minimum box width used in computeBounds.
        return 170;
    }

    @Override
    public RectF getRect() {
        return secondaryRect;
    }

    @Override
    public void onLayout() {
        updateRects();
        // onTitleChanged remeasures and calls updateRects again, so the first updateRects only
        // works with whatever bounds were measured before.
        onTitleChanged();
    }

    @Override
    public int getColor() {
        return getFillColor();
    }

    @Override
    public int getType() {
        // Type 0 marks a text node; TextExporter writes the title only for this type.
        return 0;
    }

    @Override
    public void onColorChanged(){
        super.onColorChanged();
        // Colors are taken from the theme again, so a color change made on the node is
        // reapplied.
        applyColors(getNode().getTheme().getPalette().getColorSet(getNode().getColor()));
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public Rect getTextRect() {
        return textRect;
    }

    public String getDisplayText() {
        return displayText;
    }

    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }
}
