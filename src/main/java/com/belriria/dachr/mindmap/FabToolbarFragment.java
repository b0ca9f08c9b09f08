/*
 * A sliding toolbar fragment with add, edit, remove, up and down buttons, each forwarding an
 * integer action code to the host activity, which must implement OnToolbarActionListener. expand
 * and collapse slide the button panel in from below, or out to below, by the toolbar height. The
 * animating flag makes a call that arrives during a slide do nothing beyond enabling or disabling
 * the buttons. While collapsed, dispatchAction drops each click. rotateArrows and resetArrows swap
 * the up and down icons between rotate and arrow images, animating the swap only while the panel
 * is shown.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

public class FabToolbarFragment extends Fragment {

    private ImageButton editButton;
    private ImageButton removeButton;
    private ImageButton addButton;
    private ImageButton upButton;
    private ImageButton downButton;
    /**
     * Set as soon as a hide starts, not when it ends, so clicks are refused during the slide-out.
     */
    private boolean collapsed = false;
    private boolean arrowsRotated = false;
    /**
     * Set at the start of a slide and cleared by that slide's end listener; expand and collapse
     * start nothing while it is true.
     */
    private boolean animating = false;
    private View container;
    private ConstraintLayout toolbarBase;
    private Animation showAnimation;
    private Animation hideAnimation;
    private Interpolator showInterpolator;
    private Interpolator hideInterpolator;
    /**
     * Pixel height read in onCreateView before initAnimations, since both slides travel exactly
     * this distance.
     */
    private int toolbarHeight;
    private OnToolbarActionListener listener;
    boolean animationsInitialized = false;

    public interface OnToolbarActionListener {
        public void onToolbarAction(int actionCode);
    }

    private void initAnimations() {
        // The show slide starts toolbarHeight pixels below and ends in place; the hide slide does
        // the reverse and makes the panel invisible only when it ends, so the panel stays drawn
        // for the whole 300 ms.
        showAnimation = new TranslateAnimation(0, 0, toolbarHeight, 0);
        showAnimation.setInterpolator(showInterpolator);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new AnimationEndAction() {
            @Override
            public void onAnimationFinished() {
                animating = false;
            }
        });
        hideAnimation = new TranslateAnimation(0, 0, 0, toolbarHeight);
        hideAnimation.setInterpolator(hideInterpolator);
        hideAnimation.setDuration(300);
        hideAnimation.setAnimationListener(new AnimationEndAction() {
            @Override
            public void onAnimationFinished() {
                toolbarBase.setVisibility(View.INVISIBLE);
                animating = false;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a ClassCastException when the host does not implement
            // OnToolbarActionListener.
            listener = (OnToolbarActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnButtonClickedListener ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fab_toolbar2, container, false);
        toolbarHeight = (int) getResources().getDimension(R.dimen.fab_toolbar_height);
        //build animators
        showInterpolator = new DecelerateInterpolator();
        hideInterpolator = new AccelerateInterpolator();
        initAnimations();
        //save references to buttons and container
        this.container = fragmentView.findViewById(R.id.fab_toolbar_container);
        toolbarBase = fragmentView.findViewById(R.id.toolbar_base);
        addButton = fragmentView.findViewById(R.id.add_button);
        addButton.setOnClickListener((view) -> onAddClicked(view));
        editButton = fragmentView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(view -> onEditClicked(view));
        removeButton = fragmentView.findViewById(R.id.remove_button);
        removeButton.setOnClickListener(view -> onRemoveClicked(view));
        downButton = fragmentView.findViewById(R.id.down_button);
        downButton.setOnClickListener(view -> onDownClicked(view));
        upButton = fragmentView.findViewById(R.id.up_button);
        upButton.setOnClickListener(view -> onUpClicked(view));
        return fragmentView;
    }

    private void onAddClicked(View v) {
        dispatchAction(1);
    }

    private void onEditClicked(View v) {
        dispatchAction(0);
    }

    private void onRemoveClicked(View v) {
        // Dispatch comes before collapse because dispatchAction ignores clicks once collapsed is
        // set.
        dispatchAction(2);
        collapse();
    }

    private void onDownClicked(View v) {
        dispatchAction(4);
    }

    private void onUpClicked(View v) {
        dispatchAction(3);
    }

    /**
     * Codes sent: 0 edit, 1 add, 2 remove, 3 up, 4 down; nothing is sent while collapsed.
     */
    private void dispatchAction(int actionCode) {
        if (!collapsed) {
            listener.onToolbarAction(actionCode);
        }
    }

    //enable the buttons and slide the panel in
    public void expand() {
        // Buttons are enabled even when no slide starts; the panel slides in only if it is hidden
        // and no other slide is running, and collapsed is cleared only in that case.
        if (!animationsInitialized) {
            initAnimations();
        }
        setButtonsEnabled(true);
        if (toolbarBase.getVisibility() == View.INVISIBLE && !animating) {
            animating = true;
            toolbarBase.setVisibility(View.VISIBLE);
            toolbarBase.startAnimation(showAnimation);
            collapsed = false;
        }
    }

    /**
     * Mirror of expand: the buttons are disabled at once, and the hide slide starts only from a
     * visible, idle panel.
     */
    public void collapse() {
        setButtonsEnabled(false);
        if (toolbarBase.getVisibility() == View.VISIBLE && !animating) {
            animating = true;
            toolbarBase.startAnimation(hideAnimation);
            collapsed = true;
        }
    }

    /**
     * arrowsRotated makes repeated calls no-ops. When collapsed the panel is hidden, so the icons
     * are swapped directly; otherwise both buttons shrink to zero over 100 ms, swap icons when the
     * shrink ends, then grow back over 100 ms. Pivots are half of upButton's size, so a 48 by 48
     * px button scales about (24, 24).
     */
    public void rotateArrows() {
        if (!arrowsRotated) {
            arrowsRotated = true;
            if (isCollapsed()) {
                upButton.setImageResource(R.drawable.ic_rotate_left_black_24dp);
                downButton.setImageResource(R.drawable.ic_rotate_right_black_24dp);
            } else {
                ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, upButton.getWidth() / 2, upButton.getHeight() / 2);
                ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, upButton.getWidth() / 2, upButton.getHeight() / 2);
                shrink.setDuration(100);
                grow.setDuration(100);
                shrink.setAnimationListener(new AnimationEndAction() {
                    @Override
                    public void onAnimationFinished() {
                        upButton.setImageResource(R.drawable.ic_rotate_left_black_24dp);
                        downButton.setImageResource(R.drawable.ic_rotate_right_black_24dp);
                        upButton.startAnimation(grow);
                        downButton.startAnimation(grow);
                    }
                });
                upButton.startAnimation(shrink);
                downButton.startAnimation(shrink);
            }
        }
    }

    /**
     * Reverses rotateArrows with the same shrink, swap and grow sequence, restoring the up and
     * down arrow icons.
     */
    public void resetArrows() {
        if (arrowsRotated) {
            arrowsRotated = false;
            if (isCollapsed()) {
                upButton.setImageResource(R.drawable.ic_arrow_upward_black_24dp);
                downButton.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
            } else {
                ScaleAnimation shrink = new ScaleAnimation(1, 0, 1, 0, upButton.getWidth() / 2, upButton.getHeight() / 2);
                ScaleAnimation grow = new ScaleAnimation(0, 1, 0, 1, upButton.getWidth() / 2, upButton.getHeight() / 2);
                shrink.setDuration(100);
                grow.setDuration(100);
                shrink.setAnimationListener(new AnimationEndAction() {
                    @Override
                    public void onAnimationFinished() {
                        upButton.setImageResource(R.drawable.ic_arrow_upward_black_24dp);
                        downButton.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
                        upButton.startAnimation(grow);
                        downButton.startAnimation(grow);
                    }
                });
                upButton.startAnimation(shrink);
                downButton.startAnimation(shrink);
            }
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setUpButtonDimmed(boolean dim) {
        // An alpha of 97 out of 255 draws the icon at about 38% opacity; only the image is dimmed
        // and the button stays enabled.
        upButton.setImageAlpha(dim ? 97 : 255);
    }

    public void setDownButtonDimmed(boolean dim) {
        downButton.setImageAlpha(dim ? 97 : 255);
    }

    public void setRemoveButtonDimmed(boolean dim) {
        removeButton.setImageAlpha(dim ? 97 : 255);
    }

    /**
     * Called by expand and collapse, so the buttons stay disabled for the whole time the panel is
     * collapsed.
     */
    public void setButtonsEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
        editButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        downButton.setEnabled(enabled);
        upButton.setEnabled(enabled);
    }
}
