/*
 * Describes one drawable piece of a mind map, which reports its bounds and text, scales, draws and
 * connects to a node.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface MapPart {
    Rect computeBounds(Rect rect);

    String getText();

    void setScale(float scale);

    void draw(Canvas canvas);

    void connect(MindMapNode node, int animFlags);
}
