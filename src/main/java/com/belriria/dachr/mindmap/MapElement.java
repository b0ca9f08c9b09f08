/*
 * Base for drawable map items that animate from a start point to a target point and register
 * themselves in shared element lists. link() adds the element to a Vector and remembers that
 * Vector as forward or backward; detach() removes it from all of them, and activate() puts it
 * back, forward lists first, then backward ones through onActivate. Subclasses supply drawing and
 * hit testing.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.Interpolator;

import java.util.Vector;

public abstract class MapElement {
    protected float startX;
    protected float startY;
    protected float targetX;
    protected float targetY;
    protected float currentX;
    protected float currentY;
    protected double startTime;
    protected float scale = 1;
    protected int level = 1;

    /**
     * Records of the outside Vectors this element sits in, kept so it can leave and rejoin them
     * without help from their owners.
     */
    private Vector<Vector> backwardLinks,forwardLinks;
    MapElement parent;
    Theme theme;
    private int tag = -1;
    public MapElement(MapElement parent, Theme theme) {
        // A child starts at its parent's start point, so an animated first move begins from the
        // parent's position; without a parent it starts at 0,0.
        if (parent != null) {
            this.parent = parent;
            startX = parent.getStartX();
            startY = parent.getStartY();
        }
        backwardLinks = new Vector<>();
        forwardLinks = new Vector<>();
        this.theme = theme;
    }
    public float interpolate(double startTime, double currentTime, Interpolator interpolator) {
        // Progress over a fixed 250 ms, capped at 1 but not clamped below 0. Example: 125 ms after
        // startTime gives 0.5.
        float t = (float) Math.min((currentTime - startTime) / 250, 1.0);
        return interpolator.getInterpolation(t);
    }
    public void onMoveStart() {}
    public void setScale(float scale) {
        this.scale = scale;
    }
    public void moveTo(float x, float y, double startTime) {

        // -1 means jump: start, current and target all take the new point. Any other value
        // animates from start and is kept in startTime.
        if (startTime != -1) {
            currentX = startX;
            currentY = startY;
            targetX = x;
            targetY = y;
            this.startTime = startTime;
        } else {
            currentX = x;
            currentY = y;
            targetX = x;
            targetY = y;
            startX = x;
            startY = y;
        }
        // Called for jumps and animated moves alike, so subclasses can react to every move.
        onMoveStart();
    }
    public void setLevel(int level) {
        this.level = level;
    }
    public abstract void draw(Canvas canvas, Rect bounds, double animationTime);

    public void detach(MindMapStore dataStore) {
        for (Vector v : forwardLinks) {
            v.remove(this);
        }
        unlinkBackward(dataStore);
    }

    public void link(Vector<MapElement> links, boolean forward) {
        // Linking the same list twice adds the element twice and records the list twice, so detach
        // removes one occurrence per record.
        links.add(this);
        (forward ? forwardLinks : backwardLinks).add(links);
    }

    public abstract boolean hitTest(int tapX, int tapY);

    public void linkBackward() {
        for (Vector v : backwardLinks) {
            v.add(this);
        }
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    protected void unlinkBackward(MindMapStore dataStore) {
        for (Vector v : backwardLinks) {
            v.remove(this);
        }
    }
    public void linkForward() {
        for (Vector v : forwardLinks) {
            v.add(this);
        }
    }
    public void activate(MindMapStore dataStore) {
        linkForward();
        onActivate(dataStore);
    }

    public int getLevel() {
        return level;
    }

    /**
     * An override that skips calling this leaves the element out of its backward lists after
     * activation.
     */
    protected void onActivate(MindMapStore dataStore) {
        linkBackward();
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getTargetX() {
        return targetX;
    }

    public float getTargetY() {
        return targetY;
    }

    public Integer getTag() {
        // -1 marks no tag, so it cannot be stored as a real tag value.
        if (tag == -1) {
            return null;
        } else {
            return tag;
        }
    }

    public float getScale() {
        return scale;
    }

    public Theme getTheme() {
        return theme;
    }
}
