/*
 * Shows colour swatches in a grid of equal cells and, on a tap, selects the cell under the finger:
 * a ring and a check icon grow and fade in on it, and shrink and fade out on the previous
 * selection. The grid is computed in a posted finishLayout after onLayout. Until that has run,
 * ready is false, taps are ignored, and selectSwatch stores a single pending selection that is
 * replayed afterwards. Swatches sit in two lists: swatches in grid order for index lookup, and
 * allSwatches in drawing order. Swatch animations ask for redraws through one shared Invalidator,
 * which passes on a request only if none is pending.
 */
package com.belriria.dachr.mindmap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;

public class ColorGridView<Element extends ColorGridView.Swatch> extends View {
    /**
     * Static, so all instances share one value; each constructor overwrites it with 24dp converted
     * to pixels, and Swatch.updateIconRect reads it.
     */
    private static int iconSize;

    public interface OnColorSelectedListener<Element extends Swatch> {
        void onColorSelected(Element swatch);
    }


    public static class Swatch {
        private float left;
        private float top;
        private float width;
        private float height;
        private Paint fillPaint;
        private Paint strokePaint;
        private Paint iconPaint;

        private Bitmap checkIcon;
        private RectF iconRect;
        private float iconCenterX;
        private float iconCenterY;

        private float radius;
        private ValueAnimator scaleAnimator;
        private ValueAnimator alphaAnimator;
        private Invalidator invalidator;

        /**
         * draw shows the ring and check while either flag is true, so a deselected swatch keeps
         * drawing them until its shrink animation ends.
         */
        boolean selected = false;
        boolean animating = false;

        Swatch(int fillColor, int strokeColor) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(fillColor);

            strokePaint = new Paint();
            strokePaint.setStrokeWidth(10);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            // The ring and the check start fully transparent, and only applyAlpha or the alpha
            // animation makes them visible.
            strokePaint.setAlpha(0);

            iconPaint = new Paint();
            iconPaint.setAlpha(0);
        }

        public Paint getPaint() {
            return fillPaint;
        }

        void setBounds(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        public void setCheckIcon(Bitmap checkIcon) {
            this.checkIcon = checkIcon;
            updateIconRect();
        }

        /**
         * The overlay circle uses the fill colour and can reach the cell's half-diagonal, so it
         * spills past the cell edges; the order of allSwatches decides which swatch covers its
         * neighbours. The ring sits 5 px inside that circle.
         */
        void draw(Canvas canvas) {
            canvas.drawRect(left, top, left + width, top + height, fillPaint);
            if(selected || animating) {
                canvas.drawCircle(iconCenterX, iconCenterY, radius, fillPaint);
                canvas.drawCircle(iconCenterX, iconCenterY, radius - 5.f, strokePaint);
                canvas.drawBitmap(checkIcon, null, iconRect, iconPaint);
            }
        }

        private float computeCenterX() {
            return left + width / 2.f;
        }

        private float computeCenterY() {
            return top + height / 2.f;
        }

        /**
         * Half the cell diagonal, the circle that just touches all four corners: a 100 by 60 cell
         * gives sqrt(50² + 30²) = sqrt(3400), about 58.3.
         */
        private float computeRadius() {
            return (float)Math.sqrt(Math.pow(width / 2.f, 2)+ Math.pow(height / 2.f, 2));
        }

        private void updateIconRect() {
            // iconSize / 2 is integer division, so an odd pixel size loses a pixel; the result is
            // a square of about iconSize centred on the cell.
            iconRect = new RectF(computeCenterX() - iconSize / 2, computeCenterY() - iconSize / 2, computeCenterX() + iconSize / 2, computeCenterY() + iconSize / 2);
        }

        private void updateIconGeometry() {
            iconCenterX = computeCenterX();
            iconCenterY = computeCenterY();
            updateIconRect();
            radius = computeRadius();
        }

        public void setInvalidator(Invalidator invalidator) {
            this.invalidator = invalidator;
        }

        /**
         * The invalidator is attached in addSwatch; until then, animation frames request no
         * redraw.
         */
        private void notifyInvalidator() {
            if(invalidator != null) {
                invalidator.request();
            }
        }

        private void setAlpha(int alpha) {
            iconPaint.setAlpha(alpha);
            strokePaint.setAlpha(alpha);
        }

        /**
         * Geometry is recomputed on select and on a new layout; a deselect keeps the old centre so
         * the shrink animation stays in place.
         */
        private void setSelectedFlag(boolean selected) {
            this.selected = selected;
            if(this.selected) {
                updateIconGeometry();
            }
        }

        private void applyAlpha(boolean select) {
            if(select) {
                strokePaint.setAlpha(255);
                iconPaint.setAlpha(255);
            } else {
                strokePaint.setAlpha(0);
                iconPaint.setAlpha(0);
            }
        }

        /**
         * Used by select when animation is off; the alpha jumps straight to 255 or 0.
         */
        public void setSelectedInstantly(boolean select) {
            applyAlpha(select);
            setSelectedFlag(select);
        }

        private void animateAlpha(int start, int end) {
            alphaAnimator = ValueAnimator.ofInt(start, end);
            alphaAnimator.addUpdateListener((ValueAnimator animator)->{onAlphaUpdate(animator);});
            alphaAnimator.setDuration(200);
            alphaAnimator.start();
        }

        /**
         * Alpha frames only change the paints and request no redraw; the scale animator, which
         * runs for the same 200 ms, drives the redraws.
         */
        private void onAlphaUpdate(ValueAnimator animator) {
            int alpha = (Integer)alphaAnimator.getAnimatedValue();
            setAlpha(alpha);
        }

        private void animateScale(float start, float end, Interpolator interpolator) {
            scaleAnimator = ValueAnimator.ofFloat(start, end);
            scaleAnimator.setInterpolator(interpolator);
            scaleAnimator.addUpdateListener((ValueAnimator animator) -> {onScaleUpdate(end, animator);});
            scaleAnimator.setDuration(200);
            scaleAnimator.start();
        }

        private void onScaleUpdate(float end, ValueAnimator animator) {
            radius = (Float)animator.getAnimatedValue();
            // animating stays true until a frame reports exactly the end radius, and draw keeps
            // showing the overlay in the meantime.
            if(radius == end) {
                animating = false;
            }
            notifyInvalidator();
        }

        void animateSelect() {
            if(!isSelected()) {
                setSelectedFlag(true);

                animating = true;
                // Grows from the circle inscribed in the cell (radius 30 for a 100 by 60 cell) to
                // the half-diagonal (about 58.3), overshooting briefly, while the ring and check
                // fade in.
                animateScale(Math.min(width, height) / 2.f, computeRadius(), new OvershootInterpolator());
                animateAlpha(0, 255);
            }
        }

        void animateDeselect() {
            // Does nothing if the swatch is not selected; otherwise it shrinks from the
            // half-diagonal to the inscribed radius around the centre kept from the last select.
            if(isSelected()) {
                setSelectedFlag(false);

                animating = true;
                animateScale(computeRadius(), Math.min(width, height) / 2.f, new AccelerateInterpolator());
                animateAlpha(255, 0);
            }
        }

        public boolean isSelected() {
            return selected;
        }
    }
    /**
     * Collapses repeated redraw requests: the first request calls onInvalidate, and later ones are
     * dropped until clearRequest, which ColorGridView.invalidate calls.
     */
    private static abstract class Invalidator {
        abstract void onInvalidate();
        boolean requested = false;
        void request() {
            if(!requested) {
                onInvalidate();
                requested = true;
            }
        }

        void clearRequest() {
            requested = false;
        }
    }
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Before the first layout has run there are no cells to hit, so the tap is ignored.
            if(!ready) {
                return true;
            }
            // swatchAt also selects the tapped cell with animation, so the hook and the listener
            // run after the selection. A tap on the already selected cell is still reported, even
            // though select leaves it unchanged.
            Element target = swatchAt(event.getX(), event.getY());
            onSwatchTapped(target);
            postInvalidateOnAnimation();
            if(colorListener != null) {
                colorListener.onColorSelected(target);
            }
            return true;
        }
    }
    GestureDetector gestureDetector;
    private int rows;
    private int columns;
    private float cellWidth;
    private float cellHeight;
    /**
     * -1 means nothing is selected, and select checks for it before deselecting a previous swatch.
     */
    private int selectedIndex = -1;
    private OnColorSelectedListener<Element> colorListener;
    /**
     * Holds only the latest request made before layout; a second selectSwatch in that window
     * replaces the first.
     */
    private Runnable pendingAction;
    boolean ready = false;
    /**
     * Grid order, so the index of a cell is row * columns + column.
     */
    ArrayList<Element> swatches;
    /**
     * The same swatches in drawing order; the selected one is moved to the end so it is painted
     * over its neighbours.
     */
    ArrayList<Swatch> allSwatches;
    private Invalidator invalidator;

    public ColorGridView(Context context) {
        super(context);
        init(context);
        initInvalidator();
        iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
    }

    private Bitmap createCheckIcon(int fillColor) {
        Resources resources = getContext().getResources();
        Bitmap icon;
        // A dark check goes on light fills and a light check on dark ones, using the same
        // luminance test as for text.
        if(ColorUtils.contrastingTextColor(fillColor) == Color.BLACK) {
            icon = BitmapFactory.decodeResource(resources, R.drawable.baseline_check_black_24);
        } else {
            icon = BitmapFactory.decodeResource(resources, R.drawable.baseline_check_white_24);
        }
        return icon;
    }

    /**
     * Maps a point to a cell and selects it: with 4 columns and 100 by 60 cells, a tap at (250,
     * 130) gives row 2, column 2 and index 10.
     */
    private Element swatchAt(float x, float y) {
        int row = (int)(y / cellHeight);
        int column = (int)(x / cellWidth);
        int index = row * columns + column;
        selectSwatch(index, true);
        return swatches.get(selectedIndex);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        swatches = new ArrayList<Element>();
        allSwatches = new ArrayList<Swatch>();
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    /**
     * Picking the same index again is a no-op. Otherwise the new swatch is raised to the end of
     * allSwatches and its check bitmap is decoded for its fill colour. The previous selection, if
     * any, is then cleared, and only after that does selectedIndex move.
     */
    private void select(int index, boolean animated) {
        if(index == selectedIndex) {
            return;
        }
        Swatch selected = swatches.get(index);
        moveToFront(selected);
        if(animated) {
            selected.setCheckIcon(createCheckIcon(selected.getPaint().getColor()));
            selected.animateSelect();
        } else {
            selected.setCheckIcon(createCheckIcon(selected.getPaint().getColor()));
            selected.setSelectedInstantly(true);
        }
        if(selectedIndex != -1) {
            Swatch swatch = swatches.get(selectedIndex);
            if(animated) {
                swatch.animateDeselect();
            } else {
                swatch.setSelectedInstantly(false);
            }
        }
        selectedIndex = index;
        postInvalidateOnAnimation();
    }

    private void moveToFront(Swatch swatch) {
        int index = allSwatches.indexOf(swatch);
        allSwatches.add(allSwatches.remove(index));
    }

    private void initInvalidator() {
        invalidator = new Invalidator() {
            @Override
            void onInvalidate() {
                postInvalidateOnAnimation();
            }
        };
    }

    // Selection requested before the first layout, run once the grid is laid out
    private void selectDeferred(int index, boolean animated) {
        select(index, animated);
    }


    /**
     * columns must be set first: zero columns makes the modulo throw ArithmeticException, and a
     * count that does not fill whole rows throws too. finishLayout is posted so it runs after the
     * current layout pass, once getWidth and getHeight hold the new size.
     */
    public void scheduleLayout() {
        if (swatches.size() % columns != 0) {
            throw new RuntimeException("Number of colors not divisible by number of columns!");
        }
        post(() -> {
            finishLayout();
        });
    }

    /**
     * Before finishLayout there are no cell bounds, so the request is kept as pendingAction
     * instead of being applied.
     */
    public void selectSwatch(int index, boolean animated) {
        if(ready) {
            select(index, animated);
        } else {
            pendingAction = () -> {
                selectDeferred(index, animated);
            };
        }
    }

    /**
     * The order in which swatches are added fixes each one's grid index, and all of them share the
     * view's single invalidator.
     */
    public void addSwatch(Element swatch) {
        swatch.setInvalidator(invalidator);
        swatches.add(swatch);
        allSwatches.add(swatch);
    }

    protected void onSwatchTapped(Element swatch) {
    }

    public int getSelected() {
        return selectedIndex;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Clears the pending-request flag so the next animation frame can ask for another redraw.
        invalidator.clearRequest();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The loop is bounded by the size of swatches but draws from allSwatches; addSwatch always
        // adds to both, so the sizes match.
        for (int i = 0; i < swatches.size(); i++) {
            allSwatches.get(i).draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The grid is laid out again only when the bounds have changed.
        if(changed) {
            scheduleLayout();
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view, so the detector sees
        // the matching up event.
        return true;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener<Element> listener) {
        colorListener = listener;
    }

    /**
     * Only the selected swatch has its check geometry recomputed here; the others get theirs when
     * they are next selected.
     */
    private void layoutSwatches() {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int index = row * columns + column;
                Swatch swatch = swatches.get(index);
                swatch.setBounds(column * cellWidth, row * cellHeight, cellWidth, cellHeight);
                if(swatch.isSelected()) {
                    swatch.updateIconGeometry();
                }
            }
        }
    }

    /**
     * 12 swatches in 4 columns give 3 rows, and a 400 by 180 view gives 100 by 60 cells. The
     * pending selection is posted rather than run inline, so it runs after ready is set below.
     */
    private void finishLayout() {
        rows = swatches.size() / columns;
        cellWidth = (float) getWidth() / columns;
        cellHeight = (float) getHeight() / rows;
        layoutSwatches();
        if(pendingAction != null) {
            post(pendingAction);
            pendingAction = null;
        }
        postInvalidateOnAnimation();
        ready = true;
    }
}
