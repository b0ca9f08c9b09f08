/*
 * Hosts a hideable bottom sheet whose single content slot can be swapped at runtime. displayView
 * either presents a view at once or, if onCreateView has not yet built the container, holds it as
 * pendingView until onCreateView calls showPendingView. presentView swaps the content, hides the
 * keyboard, sets or animates the sheet height, and expands the sheet after a short delay. When the
 * sheet is already open, the new view cross-fades in over the old one. Every sheet state change is
 * forwarded to the optional SheetStateListener.
 */
package com.belriria.dachr.mindmap;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

public class BottomSheetFragment extends Fragment {
    BottomSheetBehavior sheetBehavior;
    FrameLayout sheetContainer;
    CoordinatorLayout coordinatorLayout;
    /**
     * The child currently shown in the container; the cross-fade removes this view when its
     * fade-out ends and then points it at the incoming one.
     */
    private View currentView;
    private SheetStateListener stateListener;
    int pendingHeight;
     View pendingView;

    /**
     * Works before the fragment's view exists, for example right after the child transaction that
     * adds this fragment was committed. Only one view can wait, so a second call before
     * onCreateView replaces the first pending view and height.
     */
    public void displayView(View view, int height) {

        if (sheetContainer != null) {
            presentView(view, height);
        } else {
            // Pending view: defer presentation until onCreateView completes
            pendingView = view;
            pendingHeight = height;
        }

    }

    /**
     * Runs on each animator frame: it copies the animated int into the sheet's layout params and
     * requests a layout so the new height shows on screen.
     */
    private void updateSheetHeight(CoordinatorLayout.LayoutParams lp, ValueAnimator animation) {
        int height = (Integer) animation.getAnimatedValue();
        lp.height = height;
        sheetContainer.requestLayout();

    }

    /**
     * pendingView is cleared after it is presented, so a later onCreateView does not show the same
     * view again.
     */
    private void showPendingView() {
        if (pendingView != null) {
            presentView(pendingView, pendingHeight);
            pendingView = null;
        }
    }


    private void expandSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

    }

    /**
     * A hidden sheet shows nothing, so its old children are dropped at once with no animation. A
     * visible sheet keeps both views until the cross-fade swaps them.
     */
    private void swapContent(View view) {
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) {
            sheetContainer.removeAllViews();
            sheetContainer.addView(view);
            currentView = view;
        } else {
            view.setVisibility(View.INVISIBLE);
            sheetContainer.addView(view);
            animateViewIn(view);
        }
    }

    /**
     * Views that can report a finished action get collapseSheet as their callback, so finishing
     * inside the view hides the sheet.
     */
    private void presentView(View view, int height) {
        if (view instanceof ActionFinishedNotifier) {
            ((ActionFinishedNotifier) view).setOnActionFinishedListener(this::collapseSheet);
        }
        swapContent(view);
        KeyboardUtils.hideKeyboard(getActivity());
        // The expansion is posted 200 ms later, so the state checks in swapContent and below still
        // see the pre-expansion state, for example STATE_HIDDEN for the first show.
        sheetContainer.postDelayed(this::expandSheet, 200);
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN)
            setSheetHeight(height);
        else
            animateSheetHeight(height);
    }

    private void animateViewIn(View view) {
        view.post(() -> fadeToView(view));
    }

    /**
     * Two 100 ms alpha animations run in sequence. The old currentView fades out, then the
     * listener removes it, makes the new view visible and fades it in.
     */
    private void fadeToView(View view) {
        final AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
        fade.setDuration(100);

        fade.setAnimationListener(new AnimationEndAction() {

            @Override
            public void onAnimationFinished() {
                sheetContainer.removeView(currentView);
                currentView = view;
                final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(100);
                view.setVisibility(View.VISIBLE);
                view.startAnimation(fadeIn);

            }
        });

        currentView.startAnimation(fade);

    }
    public static BottomSheetFragment newInstance(int type) {
        BottomSheetFragment fragment = new BottomSheetFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Animates from the current layout-param height to the target over 200 ms, for example 300 to
     * 450 px, with updateSheetHeight applying each frame.
     */
    private void animateSheetHeight(int height) {

        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) sheetContainer.getLayoutParams();
        ValueAnimator animator = ValueAnimator.ofInt(lp.height, height);
        animator.setDuration(200);
        animator.addUpdateListener((ValueAnimator animation) -> {
            updateSheetHeight(lp, animation);
        });
        animator.start();
    }

    private void setSheetHeight(int height) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) sheetContainer.getLayoutParams();
        lp.height = height;
        sheetContainer.requestLayout();
    }

    public void setStateListener(SheetStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void collapseSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        sheetContainer = view.findViewById(R.id.bottom_sheet_container);
        sheetBehavior = BottomSheetBehavior.from(sheetContainer);
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        sheetBehavior.setSkipCollapsed(true);
        // Only onStateChanged is used, and it passes the raw BottomSheetBehavior state constant to
        // the listener when one is set.
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (stateListener != null)
                    stateListener.onStateChanged(newState);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        coordinatorLayout = view.findViewById(R.id.coordinator_layout);
        showPendingView();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int currentHeight = sheetContainer.getHeight();

        outState.putInt(KEY_SHEET_HEIGHT, currentHeight);
        super.onSaveInstanceState(outState);
    }

    
    public interface SheetStateListener {

        void onStateChanged(int state);
    }

    private static final String ARG_CURRENT_TYPE = "currentType";
    private static final String KEY_SHEET_HEIGHT = "keySheetHeight";
}
