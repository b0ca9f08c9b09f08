/*
 * Draws a mind map node as a filled circle that grows with its text, plus a small ring that marks
 * a node carrying a note. updateRects builds primaryRect from textBounds (the title, used at level
 * 2) and secondaryRect from textRect (displayText, used otherwise), and copies one of them into
 * hitRect according to the level. updatePoints then derives the two ring centres from those rect
 * widths. Each override calls its base method first and updatePoints after it, so the rings follow
 * whatever rects the base work leaves.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

public class CircleNode extends NodeView {

    // centres of the small circle drawn as the note indicator
    private Point startPoint;
    private Point endPoint;

    CircleNode(MindMapNodeData data, MindMapNode node) {
        super(data, node);
        startPoint = new Point();
        endPoint = new Point();
        // Fills both points straight away so draw never uses the zeroed defaults of new Point
        // objects.
        updatePoints();
    }

    /**
     * Dividing by sqrt(2) turns a distance into the leg of a 45° diagonal: 141 gives 99, so the
     * centre lands 99 + 20*scale right of and above the node's centre, up because y is negated.
     */
    private void updatePoints() {
        float startX = getNode().getStartX();
        float startY = getNode().getStartY();
        float scale = getNode().getScale();

        // keeps the note indicator near the edge of the circle
        int secondaryLeg = (int) (((secondaryRect.width() / 2) / Math.sqrt(2)));
        startPoint.x = (int) (startX + secondaryLeg + (20 * scale));
        startPoint.y = (int) (startY - secondaryLeg - (20 * scale));

        int primaryLeg = (int) (((primaryRect.width() / 2) / Math.sqrt(2)));
        endPoint.x = (int) (startX + primaryLeg + (20 * scale));
        endPoint.y = (int) (startY - primaryLeg - (20 * scale));
    }

    @Override
    protected void updateRects() {
        float startX = getNode().getStartX();
        float startY = getNode().getStartY();
        float scale = getNode().getScale();
        int nodeLevel = getNode().getLevel();

        // The display text sizes the secondary circle and the title bounds size the primary one;
        // both come out centred on the origin before the offset below moves them.
        computeCircleBounds(textRect, secondaryRect);
        computeCircleBounds(textBounds, primaryRect);

        primaryRect.offset(startX * scale, startY * scale);
        secondaryRect.offset(startX * scale, startY * scale);

        // Only levels 1 and 2 set hitRect; any other level leaves it unchanged, and hitTest treats
        // its width as the circle's diameter.
        if (nodeLevel == 2) {
            hitRect.set((int)primaryRect.left, (int)primaryRect.top, (int)primaryRect.right, (int)primaryRect.bottom);
        } else if (nodeLevel == 1) {
            hitRect.set((int)secondaryRect.left, (int)secondaryRect.top, (int)secondaryRect.right, (int)secondaryRect.bottom);
        }
    }

    @Override
    public void draw(Canvas canvas, int nodeLevel, Rect viewport, double time) {
        float startX = getNode().getStartX();
        float startY = getNode().getStartY();
        float scale = getNode().getScale();
        String text = getNode().getTitle();
        String note = getNode().getNote();

        if (nodeLevel == 2) {
            canvas.drawCircle(startX, startY, primaryRect.width() / 2, fillPaint);
            // Subtracting the scaled vertical centre of the text bounds shifts the baseline so the
            // text sits centred on the circle's middle.
            canvas.drawText(text, startX, startY - (textBounds.exactCenterY() * scale), textPaint);
            if (!note.equals("")) {
                canvas.drawCircle(endPoint.x, endPoint.y, 20 * getNode().getScale(), strokePaint);
            }
            // The outline is stroked last, over the fill and the note ring; the other branch draws
            // no outline at all.
            canvas.drawCircle(startX, startY, primaryRect.width() / 2, strokePaint);
        } else {
            canvas.drawCircle(startX, startY, secondaryRect.width() / 2, fillPaint);
            canvas.drawText(displayText, startX, startY - (textRect.exactCenterY() * scale), textPaint);
            if (!note.equals("")) {
                canvas.drawCircle(startPoint.x, startPoint.y, 20 * getNode().getScale(), strokePaint);
            }
        }
    }

    protected void computeCircleBounds(Rect boundsRect, RectF rect) {
        float scale = getNode().getScale();
        // The side is the text width plus 100, never less than 170, halved with integer division
        // and then scaled. A width of 40 gives max(140, 170) = 170 and a half of 85, so scale 2
        // yields a square from -170 to 170; a width of 201 gives 301 / 2 = 150.
        rect.set((int) (-Math.max(boundsRect.width() + 100, 170) / 2 * scale), (int) (-Math.max(boundsRect.width() + 100, 170) / 2 * scale), (int) (Math.max(boundsRect.width() + 100, 170) / 2 * scale), (int) (Math.max(boundsRect.width() + 100, 170) / 2 * scale));
    }

    @Override
    public boolean hitTest(int x, int y) {
        float startX = getNode().getStartX();
        float startY = getNode().getStartY();

        double distance = Math.sqrt(Math.pow(x - startX, 2) + Math.pow(y - startY, 2));
        // The comparison is strict, so a point lying exactly on the rim misses.
        return (distance < hitRect.width() / 2);
    }

    @Override
    public void update() {
        super.update();
        updatePoints();
    }

    /**
     * Returns the live Point that updatePoints rewrites in place, so a held reference follows
     * later changes.
     */
    public Point getStartPoint() {
        return startPoint;
    }

    @Override
    public void onScaleChanged() {
        super.onScaleChanged();
        updatePoints();
    }

    @Override
    public void onTitleChanged() {
        super.onTitleChanged();
        updatePoints();
    }
}
