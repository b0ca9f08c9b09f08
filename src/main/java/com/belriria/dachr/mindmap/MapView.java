/*
 * Custom view that draws the mind map through its controller and turns touches into panning,
 * flinging, pinch zoom, taps and long presses. The camera is a translation in map units plus a
 * zoom; onDraw centres the canvas, applies both, then reads the clip bounds back as visibleRect,
 * the map area in view, which the touch handlers use to turn screen pixels into map coordinates.
 * Flings and spring-back run in an OverScroller working in zoomed pixels, and computeScroll copies
 * its position back into the camera. Redraws are requested through the shared AnimationLoop
 * whenever the controller signals a change.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

public class MapView extends View implements AnimationLoop.FrameCallback {

    private int viewWidth;
    private int viewHeight;
    private Rect visibleRect;
    private MindMapController controller;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Map-to-screen scale; gestures keep it within 0.05 to 2.5, and onSizeChanged replaces this
     * starting value.
     */
    private float zoom = 0.5f;
    private LongClickListener longClickListener;
    private AnimationLoop frameLoop;
    public interface ActionListener {
        public void doAction(int actionID);
    }

    public interface LongClickListener {
        public void onLongClick(Rect rect);
    }

    public interface DrawListener {
        public void onDraw();
    }

    private DrawListener onDrawTrigger;
    private boolean springBackPending = false;
    private double[] scrollOffset = {0, 0};
    private double[] lastScrollOffset = {0, 0};
    /**
     * Camera offset in map units applied after centring: the view shows map point (-x, -y) at its
     * middle, and the scroller tracks the same position as -camTranslation times zoom.
     */
    private float[] camTranslation = {0, 0};
    private boolean scrolling = false;

    private OverScroller scroller;
    private ScrollAnimator zoomAnimator;

    public interface ScrollStartListener {
        public void onStartScroll();
    }

    private Rect scaleStartRect;
    private boolean touchEnabled = true;
    private Point centerPoint;
    /**
     * Map-space extent of the content from the controller; scrollBounds is this rect multiplied by
     * zoom, matching the scroller's units.
     */
    private Rect contentBounds;
    private Rect scrollBounds;
    private ActionListener actionListener;
    private ScrollStartListener scrollStartListener;

    public MapView(Context context, MindMapController controller, AnimationLoop loop) {
        super(context);
        // Whenever the controller calls this listener, the frame loop is restarted so the next
        // frame redraws.
        controller.setDataListener(() -> startLoop());
        frameLoop = loop;
        loop.addCallback(this);
        centerPoint = new Point();
        scrollBounds = new Rect();
        this.controller = controller;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
        scroller = new OverScroller(context);
        zoomAnimator = new ScrollAnimator(context);
        scaleStartRect = new Rect();
        contentBounds = new Rect();
        controller.layoutBounds(contentBounds);
        setWillNotDraw(false);

    }
    // The action codes are interpreted by the registered ActionListener
    private void fireAction(int action) {
        if (actionListener != null) {
            actionListener.doAction(action);
        }
    }
    private void readClipBounds(Canvas c) {
        c.getClipBounds(visibleRect);
    }
    /**
     * Refreshes contentBounds and rescales it; content from -2000 to 2000 at zoom 0.5 gives scroll
     * limits -1000 to 1000.
     */
    private void updateScrollBounds() {
        controller.layoutBounds(contentBounds);
        scrollBounds.set((int) (contentBounds.left * zoom), (int) (contentBounds.top * zoom),
                (int) (contentBounds.right * zoom), (int) (contentBounds.bottom * zoom));
    }
    public void stopScroll() {
        scroller.forceFinished(true);
    }


    @Override
    public boolean tick(double ms) {
        postInvalidateOnAnimation();
        return true;
    }
    /**
     * Inverse of the touch mapping, using the node's target rather than its animated position; it
     * needs visibleRect, which is first set in onSizeChanged.
     */
    public int[] toScreenCoords(MindMapNode node) {
        return new int[] {
                (int)(viewWidth * (node.getTargetX() - visibleRect.left) / visibleRect.width()),
                (int)(viewHeight * (node.getTargetY() - visibleRect.top) / visibleRect.height())
        };
    }

    public void invalidateView() {
        invalidate();
    }

    public void startLoop() {
        frameLoop.start();
    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean invalidate = false;
        // Scroller positions are zoomed pixels, so negating and dividing by zoom turns them back
        // into camera units.
        if (scroller.computeScrollOffset()) {
            camTranslation[0] = -scroller.getCurrX() / zoom;
            camTranslation[1] = -scroller.getCurrY() / zoom;
            invalidate = true;
        }
        if (zoomAnimator.update()) {
            zoom = zoomAnimator.getValue();
            invalidate = true;
        }

        if (invalidate) {
            postInvalidateOnAnimation();
        }
    }


    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean tappedElement;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float touchX = visibleRect.left + visibleRect.width() * e.getX() / viewWidth;
            float touchY = visibleRect.top + visibleRect.height() * e.getY() / viewHeight;
            if (controller.getSelected() != null && controller.getSelected() instanceof MindMapNode) {
                // tappedElement comes from the preceding single tap, so action 3 needs that tap to
                // have hit an element while a node is selected.
                if (tappedElement) {
                    fireAction(3);
                }
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            scroller.forceFinished(true);
            // Starts from the camera position in zoomed pixels; velocities are negated because the
            // scroller position is the negated camera offset, and overscroll of half the view is
            // allowed on each side.
            scroller.fling((int)(-camTranslation[0] * zoom),
                    (int)(-camTranslation[1] * zoom),
                    (int) -velocityX, (int) -velocityY,
                    scrollBounds.left, scrollBounds.right,
                    scrollBounds.top, scrollBounds.bottom,
                    viewWidth / 2, viewHeight / 2);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longClickListener != null) {
                float touchX = visibleRect.left + visibleRect.width() * e.getX() / viewWidth;
                float touchY = visibleRect.top + visibleRect.height() * e.getY() / viewHeight;
                MapElement tapped = controller.findNodeAt((int) touchX, (int) touchY);
                postInvalidateOnAnimation();
                if (tapped instanceof MindMapNode) {
                    Rect adjustedBounds = new Rect();
                    Rect original = ((MindMapNode) tapped).getBounds();
                    // Converts the node's map-space bounds to view pixels with integer arithmetic,
                    // so fractional edges are truncated.
                    adjustedBounds.left = viewWidth * (original.left - visibleRect.left) / visibleRect.width();
                    adjustedBounds.top = viewHeight * (original.top - visibleRect.top) / visibleRect.height();
                    adjustedBounds.right = viewWidth * (original.right - visibleRect.left) / visibleRect.width();
                    adjustedBounds.bottom = viewHeight * (original.bottom - visibleRect.top) / visibleRect.height();
                    longClickListener.onLongClick(adjustedBounds);
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Notifies only on the first scroll event of a gesture; ACTION_UP clears the flag.
            if (!scrolling) {
                scrolling = true;
                notifyScrollStart();
            }
            // Finger movement is in screen pixels, so dividing by zoom gives map units: at zoom
            // 0.5 a 100-pixel drag moves the camera 200 units.
            camTranslation[0] -= distanceX / zoom;
            camTranslation[1] -= distanceY / zoom;
            // Leaving the content area only marks a spring-back, which onTouchEvent carries out on
            // ACTION_UP.
            if (!contentBounds.contains((int)-camTranslation[0], (int)-camTranslation[1])) {
                springBackPending = true;
            }
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Screen to map: in a 1080-pixel-wide view showing 2160 map units from -1080, a tap at
            // x 540 maps to -1080 + 2160 * 540 / 1080 = 0.
            float touchX = visibleRect.left + visibleRect.width() * e.getX() / viewWidth;
            float touchY = visibleRect.top + visibleRect.height() * e.getY() / viewHeight;
            final MapElement tapped = controller.findNodeAt((int) touchX, (int) touchY);
            tappedElement = tapped != null;
            postInvalidateOnAnimation();
            if (controller.getSelected() != null && controller.getSelected() instanceof MindMapNode && tappedElement) {
                fireAction(5);
            } else {
                fireAction(2);
            }
            return true;
        }

    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Applied multiplicatively and clamped; zoom 2.0 with factor 1.5 gives 3.0, which is
            // cut to 2.5.
            zoom *= detector.getScaleFactor();
            zoom = Math.max(0.05f, Math.min(2.5f, zoom));
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            centerPoint.x = visibleRect.centerX();
            centerPoint.y = visibleRect.centerY();
            scaleStartRect.set(visibleRect);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Rescales the existing contentBounds for the new zoom without asking the controller
            // again, unlike updateScrollBounds.
            scrollBounds.set((int) (contentBounds.left * zoom), (int) (contentBounds.top * zoom),
                             (int) (contentBounds.right * zoom), (int) (contentBounds.bottom * zoom));
        }
    }

    public void notifyScrollStart() {
        if (scrollStartListener != null) {
            scrollStartListener.onStartScroll();
        }
        // Action 4 goes to the action listener as well as the scroll-start listener.
        fireAction(4);
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    public float getCamTranslationX() {
        return camTranslation[0];
    }

    public float getCamTranslationY() {
        return camTranslation[1];
    }

    public float getCamZoom() {
        return zoom;
    }
    public DrawListener getOnDrawTrigger() {
        return onDrawTrigger;
    }

    @Override
    public void onDraw(Canvas c) {
        c.save();
        c.translate(viewWidth / 2, viewHeight / 2);
        c.translate(camTranslation[0] * zoom, camTranslation[1] * zoom);
        // The scale is capped at 2.5 here too because setCamZoom accepts any value.
        c.scale(Math.min(zoom, 2.5f), Math.min(zoom, 2.5f));
        // After these transforms the clip bounds are in map coordinates, which the touch handlers
        // and toScreenCoords rely on.
        readClipBounds(c);
        c.drawColor(Color.WHITE);
        controller.draw(c, visibleRect, frameLoop.now());
        c.restore();

        // The draw trigger is one-shot: it runs after the first draw following setOnDrawTrigger
        // and is then cleared.
        if (onDrawTrigger != null) {
            onDrawTrigger.onDraw();
            onDrawTrigger = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        viewWidth = w;
        viewHeight = h;
        // Fits 3840 map units across the longer side and discards any earlier zoom; a 1920 by 1080
        // view gets 0.5.
        zoom = Math.max(viewWidth, viewHeight) / 3840f;
        // Starting map-space view, centred on the origin at one unit per pixel, until the next
        // draw reads the real clip bounds.
        visibleRect = new Rect(-viewWidth / 2, -viewHeight / 2, viewWidth / 2, viewHeight / 2);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With touch disabled, only ACTION_UP reaches the detectors, so an ongoing scroll can
        // still end and clear its flag.
        if (!isTouchEnabled() && e.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(e);
        }
        boolean wasHandled = false;
        // Both detectors must see every event; calling the scale detector before the condition
        // keeps the || from skipping either one.
        boolean scaleEvent = scaleDetector.onTouchEvent(e);
        if (gestureDetector.onTouchEvent(e) || scaleEvent) {
            wasHandled = true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            scrolling = false;
            // Spring-back waits for any running fling to finish, then moves from the current
            // position back inside scrollBounds.
            if (springBackPending && scroller.isFinished()) {
                scroller.springBack((int)(-camTranslation[0] * zoom), (int)(-camTranslation[1] * zoom),
                        scrollBounds.left, scrollBounds.right,
                        scrollBounds.top, scrollBounds.bottom);
                springBackPending = false;
                postInvalidateOnAnimation();
            }
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Refreshed after the detectors have handled this DOWN, so it applies to the rest of
            // the gesture, such as a fling.
            updateScrollBounds();
        }
        return wasHandled || super.onTouchEvent(e);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setCamTranslationX(float value) {
        this.camTranslation[0] = value;
    }

    public void setCamTranslationY(float value) {
        this.camTranslation[1] = value;
    }

    public void setCamZoom(float value) {
        this.zoom = value;
    }

    public void setOnDrawTrigger(DrawListener onDrawTrigger) {
        this.onDrawTrigger = onDrawTrigger;
    }

    public void setOnLongClickListener(LongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setOnStartScrollListener(ScrollStartListener listener) {
        this.scrollStartListener = listener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }
}
