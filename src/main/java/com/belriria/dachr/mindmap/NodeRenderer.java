package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws and hit-tests one node and keeps a reference back to it. The title-, scale- and colour-change
 * hooks do nothing unless overridden.
 */
public abstract class NodeRenderer
{
    private MindMapNodeData data;
    private MindMapNode node;

    public NodeRenderer(MindMapNodeData data, MindMapNode node)
    {
        this.data = data;
        this.node = node;
    }

    public abstract void draw(Canvas canvas, int level, Rect cullBounds, double time);

    public void onTitleChanged() {}

    public void onScaleChanged() {}

    public void onColorChanged() {}

    public abstract int getColor();

    public abstract void onLayout();

    public abstract RectF getRect();

    public abstract boolean hitTest(int x, int y);

    public abstract Rect getBounds();

    public abstract int getType();

    public abstract void update();

    public abstract int getWidth();

    public MindMapNode getNode() { return node; }
}
