/*
 * Represents one node of a mind map tree, holding its children and extras, its title, note, color
 * and image paths, its radial layout values and its index among its siblings. Drawing, hit
 * testing, bounds and size queries are all delegated to an attached NodeRenderer. After
 * attachAnimationLoop, the node receives tick calls that move it toward its target over 550 ms.
 * activate and detach keep sibling indexes in the store consistent, while onActivate and
 * unlinkBackward recurse through children and extras to insert or delete store records and to
 * release or reserve image ids.
 */
package com.belriria.dachr.mindmap;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.Vector;

public class MindMapNode extends MapElement implements AnimationLoop.FrameCallback {

    /**
     * Typed as MapElement, but the index code casts every entry to MindMapNode, so only nodes may
     * be put here.
     */
    Vector<MapElement> children = new Vector<>();
    Vector<MapElement> extras = new Vector<>();
    /**
     * -1 means no id is held. resolveIds sets these values and releaseIds uses them and sets
     * them back to -1.
     */
    long thumbnailId = -1L;
    long imageId = -1L;
    //Acesta reprezinta scale-ul curent
    //scale-ul asociat nodului e gestionat in
    //implementarea din Element
    float currentScale = 1.0F;

    protected String title;
    protected String note;
    protected String imagePath;

    protected int color;
    protected String thumbnailPath;

    boolean isRoot = false;
    private float measure = 0.0F;
    private int direction;
    private float zoom = 1.0F;

    private float sweepAngle = 360.0F;
    private float startAngle = 270.0F;
    private int depth = 0;
    private int weight = 1;
    private int index;
    private Interpolator interpolator;

    private NodeRenderer renderer;
    AnimationLoop animationLoop;
    private TreeLayout animator;

    public MindMapNode(MindMapNode parentNode, Theme theme) {
        super(parentNode, theme);
        if (this.animationLoop != null) {
            this.animationLoop.addCallback(this);
        }

        if (parentNode != null) {
            // Adds this node to the parent's children through MapElement.link, and sets depth one
            // deeper; a node without a parent keeps depth 0.
            this.link(parentNode.children, true);
            this.depth = parentNode.getDepth() + 1;
        }

        this.index = 0;
        this.interpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * The child must already be in children, or indexOf gives -1 and remove throws. With [A,B,C]
     * and C holding index 0, the list becomes [C,A,B], and positions 0 to 2 are renumbered and
     * saved.
     */
    private void moveChild(MindMapStore store, MindMapNode child) {
        int position = this.children.indexOf(child);
        this.children.insertElementAt(this.children.remove(position), child.getIndex());

        for(position = child.getIndex(); position < this.children.size(); ++position) {
            ((MindMapNode)this.children.get(position)).setIndex(position);
            store.updateNodeRecord((MindMapNode)this.children.get(position));
        }

    }

    /**
     * Writes a store record only for children whose stored index differs from their position.
     */
    private void reindexChildren(MindMapStore store) {
        for(int i = 0; i < this.children.size(); ++i) {
            if (((MindMapNode)this.children.get(i)).getIndex() != i) {
                ((MindMapNode)this.children.get(i)).setIndex(i);
                store.updateNodeRecord((MindMapNode)this.children.get(i));
            }
        }

    }

    public String getNote() {
        return this.note;
    }

    public String getThumbnailPath() {
        return this.thumbnailPath;
    }

    public String getImagePath() {
        return this.imagePath;
    }

    public NodeRenderer getRenderer() {
        return this.renderer;
    }

    /**
     * Runs once per animation frame from tick; the renderer must be attached, since it is not
     * null-checked here.
     */
    @Override
    public void onMoveStart() {
        for (MapElement extra : this.extras) {
            extra.onMoveStart();
        }

        this.renderer.update();
    }

    @Override
    public void setScale(float scale) {
        //MapElement
        super.setScale(scale);
        this.currentScale = scale;
        // The renderer may still be null before attachRenderer, so a scale change is allowed
        // without one.
        if (this.renderer != null) {
            this.renderer.onScaleChanged();
        }

    }

    /**
     * Sets all four layout values at once and, unlike setTitle or setColor, does not notify the
     * renderer.
     */
    public void setArc(float startAngle, float sweepAngle, int depth, int direction) {
        this.sweepAngle = sweepAngle;
        this.startAngle = startAngle;
        this.depth = depth;
        this.direction = direction;
    }

    @Override
    public void draw(Canvas canvas, Rect clip, double time) {
        if (this.renderer != null) {
            this.renderer.draw(canvas, this.level, clip, time);
        }

    }

    public void attachAnimationLoop(AnimationLoop loop) {
        // Registers for frame callbacks first; unlinkBackward and onActivate later rely on this
        // field being set.
        loop.addCallback(this);
        this.animationLoop = loop;
    }

    public void attachRenderer(NodeRenderer nodeRenderer) {
        this.setRenderer(nodeRenderer);
        // The renderer is laid out right away, so the node's title, color and paths should be set
        // before this call.
        nodeRenderer.onLayout();
    }

    public void setAnimator(TreeLayout layout) {
        this.animator = layout;
    }

    @Override
    public void detach(MindMapStore store) {
        //MapElement
        super.detach(store);
        // After detaching, the parent renumbers its remaining children so their stored indexes
        // match their positions.
        if (this.parent != null && this.parent instanceof MindMapNode) {
            ((MindMapNode)this.parent).reindexChildren(store);
        }

    }

    public void setTitle(String title) {
        this.title = title;
        if (this.renderer != null) {
            this.renderer.onTitleChanged();
        }

    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    //Advances the move animation for 550 ms;
    //returns true once it has finished
    @Override
    public boolean tick(double time) {
        // Uses this.startTime as the start time and runs while at most 550 ms have passed. A time
        // of -1 ends the animation at once. At progress 0.25, x is 0.75 × currentX + 0.25 ×
        // targetX, then multiplied by scale.
        if (time != -1.0D && 550.0D >= time - this.startTime) {
            // A time of -1 or more than 550 ms after startTime goes to the else branch, which
            // reports completion without writing the target position.
            float progress = this.interpolate(this.startTime, time, this.interpolator);
            float remaining = 1.0F - progress;
            this.startX = (this.currentX * remaining + this.targetX * progress) * this.scale;
            this.startY = (this.currentY * remaining + this.targetY * progress) * this.scale;
            // Updates extras and the renderer so they follow the interpolated position on every
            // frame.
            this.onMoveStart();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean hitTest(int x, int y) {
        // Needs an attached renderer.
        return this.renderer.hitTest(x, y);
    }

    public void setMeasure(float measure) {
        this.measure = measure;
    }

    public void setRenderer(NodeRenderer nodeRenderer) {
        this.renderer = nodeRenderer;
    }

    /**
     * Needs animator and animationLoop to be set. Ids are resolved before the node tree is deleted, and
     * children and extras are unlinked recursively.
     */
    @Override
    public void unlinkBackward(MindMapStore store) {
        //MapElement
        super.unlinkBackward(store);
        // The animator and the loop must be set, or these calls throw.
        this.animator.refresh();
        this.resolveIds(store);
        // Stops frame callbacks, so a removed node is no longer animated.
        this.animationLoop.removeCallback(this);

        for (MapElement child : this.children) {
            child.unlinkBackward(store);
        }

        for (MapElement extra : this.extras) {
            extra.unlinkBackward(store);
        }

        // Children and extras are handled before this, so descendant records are deleted before
        // this node's record.
        store.deleteNodeRecord(this);
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public void activate(MindMapStore store) {
        //MapElement
        super.activate(store);
        // Puts this node back into its stored index slot in the parent and renumbers the siblings
        // after it.
        if (this.parent != null && this.parent instanceof MindMapNode) {
            ((MindMapNode)this.parent).moveChild(store, this);
        }

    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void onActivate(MindMapStore store) {
        //MapElement
        super.onActivate(store);
        // Mirrors unlinkBackward in reverse: ids are released, the callback is registered again
        // and this node's record is inserted before its children's.
        this.animator.refresh();
        this.releaseIds(store);
        this.animationLoop.addCallback(this);
        store.insertNodeRecord(this);

        for (MapElement child : this.children) {
            child.onActivate(store);
        }

        for (MapElement extra : this.extras) {
            extra.onActivate(store);
        }

    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * imagePath and thumbnailPath must not be null; "" means there is none.
     */
    public void resolveIds(MindMapStore store) {
        // Throws if imagePath is null. An empty path reserves no id, so the matching field stays
        // -1.
        if (!this.imagePath.equals("")) {
            this.imageId = store.insertDeleteImage(this.imagePath);
        }

        if (!this.thumbnailPath.equals("")) {
            this.thumbnailId = store.insertDeleteImage(this.thumbnailPath);
        }

    }

    public void setColor(int color) {
        this.color = color;
        if (this.renderer != null) {
            this.renderer.onColorChanged();
        }

    }

    /**
     * Calling this twice is harmless, because each id is reset to -1 after it is released.
     */
    public void releaseIds(MindMapStore store) {
        if (this.imageId != -1L) {
            store.deleteDeleteImage(this.imageId);
            this.imageId = -1L;
        }

        if (this.thumbnailId != -1L) {
            store.deleteDeleteImage(this.thumbnailId);
            this.thumbnailId = -1L;
        }

    }

    /**
     * Puts each child into the slot given by its index by swapping, and continue rechecks the same
     * position. For [A(1),B(0)], A and B are swapped once and then both match. If an index is out
     * of range or its slot already holds a matching child, every child is renumbered in one write
     * transaction and the method returns.
     */
    public void sortChildren(MindMapStore store) {
        int i = 0;

        while(i < this.children.size()) {
            MindMapNode child = (MindMapNode)this.children.get(i);
            if (child.getIndex() != i) {
                if (child.getIndex() < this.children.size()) {
                    MindMapNode other = (MindMapNode)this.children.elementAt(child.getIndex());
                    if (other.getIndex() != child.getIndex()) {
                        this.children.setElementAt(child, child.getIndex());
                        this.children.setElementAt(other, i);
                        continue;
                    }
                }

                store.beginWrite();
                this.reindexChildren(store);
                store.commit();
                return;
            }

            ++i;
        }

    }

    public Rect getBounds() {
        return this.renderer.getBounds();
    }

    public float getMeasure() {
        return this.measure;
    }

    public float getHeight() {
        return this.renderer.getWidth();
    }

    public RectF getRectF() {
        return this.renderer.getRect();
    }

    public int getFillColor() {
        return this.renderer.getColor();
    }

    public int getType() {
        return this.renderer.getType();
    }

    public float getSweepAngle() {
        return this.sweepAngle;
    }

    public float getStartAngle() {
        return this.startAngle;
    }

    public int getDepth() {
        return this.depth;
    }

    public int getDirection() {
        return this.direction;
    }

    public boolean hasChildren() {
        return !this.children.isEmpty();
    }

    public TreeLayout getAnimator() {
        return this.animator;
    }

    public int getIndex() {
        return this.index;
    }

    public String getTitle() {
        return this.title;
    }

    public int getColor() {
        return this.color;
    }
}
