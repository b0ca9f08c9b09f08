/*
 * Colour-picking widget that stacks a full-size grid and, above it, a reveal layout holding a
 * centred label on a coloured overlay. Selecting a cell shows the overlay in that cell's colour,
 * either at once or by a circular reveal grown from the cell's centre while the label fades in.
 * Tapping the overlay shrinks it back into the selected cell, fades the label out and calls the
 * reset listener. The animating flag lets only one show or hide run at a time, and both animations
 * read the selected cell, so it must be set before they start.
 */
package com.belriria.dachr.mindmap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

import java.util.Vector;

public class ColorPicker extends FrameLayout {
    GridView gridView;
    RevealFrameLayout revealLayout;
    FrameLayout overlay;
    TextView label;
    /**
     * Index-aligned with colorResIds: entry i is the colour resolved from resource id i.
     */
    Vector<Integer> colors = new Vector<>();
    Vector<Integer> colorResIds = new Vector<>();
    Vector<ColorCell> cells = new Vector<>();
    int numberOfLines = 1;
    /**
     * -1 means nothing is selected; setCurrentlySelected also writes -1 once a selection is
     * applied to an existing cell.
     */
    int currentlySelected = -1;
    /**
     * Set when a show or hide starts and cleared in its end callback; while true, further show,
     * hide and overlay taps are ignored.
     */
    boolean animating = false;
    AccelerateDecelerateInterpolator interpolator;
    ItemClickListener onItemClickListener;
    ResetListener onResetListener;
    /**
     * Cell whose centre and colour drive the overlay animations; null until setCurrentlySelected
     * picks a cell.
     */
    ColorCell selected = null;
    private int revealDuration = 300;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void hideOverlay() {
        if (!animating) {
            animating = true;
            // Circle shrinks from the overlay width to the cell's inscribed radius around the cell
            // centre. Example: a cell at left 40, top 0, 60 wide and 80 tall gives centre (70, 40)
            // and end radius min(40, 30) = 30.
            Animator hideAnimator = ViewAnimationUtils.createCircularReveal(
                    overlay,
                    selected.getLeft() + selected.getWidth() / 2,
                    selected.getTop() + selected.getHeight() / 2,
                    overlay.getWidth(),
                    Math.min(selected.getHeight() / 2, selected.getWidth() / 2));
            hideAnimator.setInterpolator(interpolator);
            hideAnimator.setDuration(500);
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The overlay is hidden only after the circle finishes, so the shrinking shape
                    // stays on screen until then.
                    ColorPicker.this.overlay.setVisibility(INVISIBLE);
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            hideAnimator.start();

            ValueAnimator fadeOutAnimator = new ValueAnimator();
            // Runs for the same 500 ms as the circle, fading the label from its resting 0.87 alpha
            // to 0.
            fadeOutAnimator.setFloatValues(0.87f, 0f);
            fadeOutAnimator.setDuration(500);
            fadeOutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    label.setAlpha((float) valueAnimator.getAnimatedValue());
                }
            });
            fadeOutAnimator.start();
        }
    }

    private void initViews(Context context) {
        gridView = new GridView(context);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(gridView);

        revealLayout = new RevealFrameLayout(context);
        revealLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        overlay = new FrameLayout(context);
        overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden; only a selection shows it.
        overlay.setVisibility(INVISIBLE);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps during an animation are dropped, so each started hide triggers one reset;
                // onResetListener must be set before the overlay can be tapped.
                if (!animating) {
                    hideOverlay();
                    onResetListener.onReset();
                }
            }
        });

        label = new TextView(context);
        label.setText(getResources().getString(R.string.dialog_change_color));
        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        label.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // 0.87 is the resting alpha that the fade-out starts from and the fade-in ends at.
        label.setAlpha(0.87f);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        overlay.addView(label);

        revealLayout.addView(overlay);

        addView(revealLayout);

        interpolator = new AccelerateDecelerateInterpolator();
    }

    private void showOverlay() {
        if (!animating) {
            animating = true;
            Animator revealAnimator = ViewAnimationUtils.createCircularReveal(
                    overlay,
                    selected.getLeft() + selected.getWidth() / 2,
                    selected.getTop() + selected.getHeight() / 2,
                    Math.min(selected.getHeight() / 2, selected.getWidth() / 2),
                    overlay.getWidth());
            revealAnimator.setInterpolator(interpolator);
            revealAnimator.setDuration(500);
            revealAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            // Made visible and coloured before the animation starts, so the growing circle already
            // shows the selected cell's colour.
            overlay.setVisibility(VISIBLE);
            overlay.setBackgroundColor(selected.color);
            revealAnimator.start();

            ValueAnimator labelFadeInAnimator = new ValueAnimator();
            labelFadeInAnimator.setFloatValues(0, 0.87f);
            labelFadeInAnimator.setDuration(500);
            labelFadeInAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    label.setAlpha((float) valueAnimator.getAnimatedValue());
                }
            });
            labelFadeInAnimator.start();
        }
    }

    public void addColor(int colorResId) {
        // Resolves the colour now, so the resource must exist; the id is kept alongside at the
        // same index.
        colors.add(getResources().getColor(colorResId));
        colorResIds.add(colorResId);
    }

    /**
     * With cells present, position must index them: the overlay is shown without animation and -1 is
     * stored. With no cells, position is only remembered.
     */
    public void setCurrentlySelected(int position) {
        if (cells.size() > 0) {
            // position must be a valid index into cells, or get throws.
            selected = cells.get(position);
            // selected is assigned first because applySelection(false) reads the colour from
            // picker.selected, not from the cell itself.
            cells.get(position).applySelection(false);
            overlay.setBackgroundColor(selected.color);
            overlay.setVisibility(VISIBLE);
            position = -1;
        }
        currentlySelected = position;
    }

    public void setNumberOfLines(int numberOfLines) {
        this.numberOfLines = numberOfLines;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnResetListener(ResetListener listener) {
        this.onResetListener = listener;
    }

    public interface ItemClickListener {

    }

    public interface ResetListener {
        void onReset();
    }

    private class ColorCell extends FrameLayout {
        ColorPicker picker;
        private int color;

        protected ColorCell() {
            super(ColorPicker.this.getContext());
            picker = ColorPicker.this;
        }

        public void applySelection(boolean animated) {
            if (animated) {
                picker.showOverlay();
            } else {
                // Uses the colour of the picker's selected cell, so the selection must already be
                // assigned.
                picker.overlay.setVisibility(VISIBLE);
                picker.overlay.setBackgroundColor(picker.selected.color);
            }
        }
    }
}
