package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Two full-size containers, each holding one EmptyViewRecyclerView, are stacked with a black dim overlay
 * between them. The top container is dragged or scrolled horizontally to reveal the one below,
 * which moves at half speed. topIndex and bottomIndex choose which array slot plays which role, so
 * the roles are swapped by changing indices, not by moving lists between containers.
 */
public class FlexibleFolderCompoundView<IT extends SelectableAdapter.Item> extends FrameLayout {

    //container states
    private static final int POST_DRAG_STATE = 0;
    /**
     * POST_DRAG_STATE and BACK_ANIMATION are scroller runs after a release, and SCROLLING_STATE is
     * the forward slide-in. In TRANSITION_STATE touch and movement are blocked while a list is
     * being swapped in.
     */
    private static final int SCROLLING_STATE = 1;
    private static final int IDLE_STATE = 2;
    private static final int DRAGGING_STATE = 3;
    private static final int BACK_ANIMATION = 4;
    static final int TRANSITION_STATE = 5;

    /**
     * lists, containers, adapters, emptyViews and itemAnimators always have two entries, and the
     * same index in each belongs to the same container.
     */
    private EmptyViewRecyclerView[] lists;
    private FrameLayout[] containers;
    private FrameLayout dimOverlay;
    //cached float for comparison while scrolling
    private float topStartX, bottomStartX;
    //indices of the container currently on top and the one below it
    private int topIndex = 1, bottomIndex = 0;
    //used to keep track of whether we are currently scrolling.
    // IDLE_STATE indicates that we're not scrolling and can act on data set changes.
    private int state = IDLE_STATE;
    private ForwardCompleteListener forwardCompleteListener;
    private BackListener backListener;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private float downX, downY, lastX;
    private boolean touchBlocked = false;
    private boolean movementBlocked = false;
    private ArrayList<SectionAdapter<SectionAdapter.RippleViewHolder, IT>> adapters;
    private View[] emptyViews;
    private AdapterLoader<IT> adapterLoader;
    private LayoutManagerLoader layoutManagerLoader;
    private int layoutMode;
    private RecyclerView.ItemAnimator[] itemAnimators;
    private ListFeeder<IT> listFeeder;

    public FlexibleFolderCompoundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    //utility method to get first visible position in a recycler view
    private int getFirstVisiblePosition(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        return layoutManager != null ? ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition() : 0;
    }

    //utility method to inflate an empty view
    private View inflateView(ViewGroup container, int layoutID, LayoutInflater inflater) {
        return inflater.inflate(layoutID, container, false);
    }

    //utility method to get a new container.
    //Using these so that animation of recycler view is less complicated.
    private FrameLayout createContainer(Context context) {
        FrameLayout container = new FrameLayout(context);
        container.setId(View.generateViewId());
        container.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(getResources().getColor(R.color.colorNearWhite));
        container.setWillNotDraw(true);
        container.setClickable(true);
        container.setFocusable(true);
        return container;
    }

    private void animateBackTo(float initialX) {
        // Scrolls from initialX back to 0. For example, initialX 300 gives dx -300, ending with
        // the top container fully covering the bottom one.
        scroller.startScroll((int) initialX, 0, (int) -initialX, 0);
        postInvalidateOnAnimation();
        setState(BACK_ANIMATION);
    }

    //Method to set a layout manager on a given list in the containers array.
    private void setupLayoutManager(int listIndex, int layoutMode) {
        // No layout manager can be set until this slot has an adapter, because the loader builds
        // it from the adapter.
        if (adapters.get(listIndex) == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = layoutManagerLoader.getLayoutManager(adapters.get(listIndex), layoutMode);
        //capture first visible position so that we don't scroll to the very top
        //after the layoutManager is changed.
        int firstVisiblePosition = getFirstVisiblePosition(lists[listIndex]);
        lists[listIndex].setLayoutManager(layoutManager);

        lists[listIndex].getRecycledViewPool().clear();

        lists[listIndex].scrollToPosition(firstVisiblePosition);
    }

    private void resetBottomOffset() {
        // This is the bottom container's rest position, the same lower bound onScroll clamps to.
        // It uses integer division, so a width of 1081 gives x = -540.
        getContainerCurrentlyOnBottom().setX(-getContainerCurrentlyOnBottom().getWidth() / 2);
        postInvalidateOnAnimation();
    }

    //moves the given child to the first position, so it is drawn behind the other children.
    //allows us to ensure that we are dealing with the correct containers
    //when modifying lists, animating, scrolling etc. during state transitions
    private void sendToBack(View child) {
        // Index 0 is drawn first, so this sends the child to the back, unlike bringChildToFront.
        // Detaching and reattaching moves it without a full remove and re-add.
        int index = indexOfChild(child);
        if (index > 0) {
            detachViewFromParent(index);
            attachViewToParent(child, 0, child.getLayoutParams());
        }
    }

    //Required to set adapter at given index in the array
    private void setAdapterAt(Vector<IT> items, int index) {
        // Replaces whatever adapter was in this slot.
        adapters.set(index, adapterLoader.getAdapter(items));

        //add a layoutManager if none is set.
        if (lists[index].getLayoutManager() == null) {
            setupLayoutManager(index, layoutMode);
        }

    }

    private void setAdaptersActive(boolean active) {
        for (SectionAdapter<SectionAdapter.RippleViewHolder, IT> adapter : adapters) {
            if (adapter != null) {
                adapter.setAllRippleVisible(active);
            }
        }
    }

    //create a new folder list
    private EmptyViewRecyclerView createList(Context context, AttributeSet attributeSet) {
        EmptyViewRecyclerView list = new EmptyViewRecyclerView(context, attributeSet) {
            @Override
            public void onDescendantInvalidated(View child, View target) {
                // While dragging or animating, the containers sit on hardware layers (see
                // setState), and dropping descendant invalidations keeps those layers from being
                // redrawn for every item change.
                if (state == IDLE_STATE || state == TRANSITION_STATE) {
                    super.onDescendantInvalidated(child, target);
                }
            }
        };
        list.setId(View.generateViewId());
        list.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        list.setBackgroundColor(getResources().getColor(R.color.colorNearWhite));
        return list;
    }

    private void updateDimOverlay(float dX) {
        // Alpha is 0.5 with the top container at x = 0 and falls linearly to 0 at x = width. For
        // example, width 1000 and dX 250 give 0.375.
        dimOverlay.setAlpha((1f - dX / getContainerCurrentlyOnTop().getWidth()) * 0.5f);
    }

    private void flingBack(int velocityX) {
        float x = getContainerCurrentlyOnTop().getX();
        float remainingX = getContainerCurrentlyOnTop().getWidth() - x;

        //duration estimate from the fling speed, at least 300ms (not applied to the scroller)
        Math.max(remainingX / (velocityX / 1000), 300);
        // Slides the rest of the way to the right. POST_DRAG_STATE makes computeScroll run
        // performBack when the scroller ends.
        scroller.startScroll((int) x, 0, (int) remainingX, 0);
        setState(POST_DRAG_STATE);
        postInvalidateOnAnimation();
    }

    private void finishBackSetup() {
        getContainerCurrentlyOnBottom().setVisibility(View.INVISIBLE);
        setState(IDLE_STATE);
    }

    /**
     * Runs once the top container has slid fully out. The old bottom becomes the top, and the
     * slid-out container goes to the back and is refilled with the previous list.
     */
    private void performBack() {
        //swap containerSelectionStack indices
        swapContainerIndices();
        // Indices must be swapped before reordering so the containers are stacked by their new
        // roles.
        reorderContainers();

        //set enabled for list on top and disable bottom
        updateListEnabledStates();

        if (backListener != null) {
            backListener.onBack();
        }

        // TRANSITION_STATE is set before the list is refilled, so touches are blocked and the
        // lists accept invalidations during the change.
        setState(TRANSITION_STATE);

        //disable animators on both lists
        disableItemAnimators();

        // listFeeder has to be set before any back gesture completes.
        setItemListBelow(listFeeder.getPreviousItemList());

        //ensure container will be off screen when animation begins
        getContainerCurrentlyOnBottom().setX(-getContainerCurrentlyOnBottom().getWidth() / 2);

        //finish the process once the list has been laid out
        lists[bottomIndex].post(this::onBackAnimationEnd);
    }

    private FrameLayout getContainerCurrentlyOnBottom() {
        return containers[bottomIndex];
    }

    private FrameLayout getContainerCurrentlyOnTop() {
        return containers[topIndex];
    }

    private RecyclerView getListCurrentlyOnBottom() {
        return lists[bottomIndex];
    }

    private RecyclerView getListCurrentlyOnTop() {
        return lists[topIndex];
    }

    private void slideTopOut() {
        if (movementBlocked) {
            return;
        }
        float startX = (getContainerCurrentlyOnTop().getX());
        // dx is width minus startX, so the scroll always ends at x = width. For example, width
        // 1080 and startX 400 give dx 680.
        scroller.startScroll((int) startX, 0, (int) (getContainerCurrentlyOnTop().getWidth() - startX), 0);
        setState(POST_DRAG_STATE);
        postInvalidateOnAnimation();
        showContainers();
    }

    private void prepareForward() {

        // The list just loaded into the bottom slot becomes the top one.
        swapContainerIndices();

        reorderContainers();

        showContainers();

        updateListEnabledStates();
    }

    private void swapContainerIndices() {
        //swap containerSelectionStack indices
        if (topIndex == 0) {
            topIndex = 1;
            bottomIndex = 0;
        } else {
            topIndex = 0;
            bottomIndex = 1;
        }
    }

    private void reorderContainers() {
        // Top goes to the end of the child order and bottom to index 0, so the dim overlay stays
        // drawn between them.
        bringChildToFront(getContainerCurrentlyOnTop());

        sendToBack(getContainerCurrentlyOnBottom());
    }

    private void showContainers() {
        getContainerCurrentlyOnTop().setVisibility(View.VISIBLE);
        getContainerCurrentlyOnBottom().setVisibility(View.VISIBLE);
    }


    private boolean hasPreviousItems() {
        // A back drag is only offered when the list below has items; onInterceptTouchEvent relies
        // on this.
        return (getPreviousAdapter() != null && getPreviousAdapter().getItemCount() != 0);
    }

    private boolean handleRelease() {
        //nothing to finish while idle, don't consume
        if (state == IDLE_STATE) {
            return false;
        }

        // Velocity is in pixels per second.
        velocityTracker.computeCurrentVelocity(1000);
        // A rightward speed above 100 px/s always slides out, whatever the current position.
        if (velocityTracker.getXVelocity() > 100) {
            //do a quick fling back
            flingBack((int) velocityTracker.getXVelocity());
        } else {
            //if more than half of screen, slide out, otherwise animate back to the start position
            float currentPos = getContainerCurrentlyOnTop().getX();
            // Past half the width it slides out. For example, width 1080 slides out past x = 540.
            if (currentPos > getContainerCurrentlyOnTop().getWidth() * 0.5f) {
                slideTopOut();
            } else {
                animateBackTo(getContainerCurrentlyOnTop().getX());
            }
        }
        // Clears the tracker so the next gesture's velocity starts fresh.
        velocityTracker.clear();
        return true;
    }

    private void updateListEnabledStates() {
        getListCurrentlyOnTop().setEnabled(true);
        getListCurrentlyOnBottom().setEnabled(false);
    }

    private void finishForwardScroll() {
        prepareForward();

        // The new top starts at x = width, fully off to the right, and scrolls to 0. computeScroll
        // moves the bottom at half speed.
        scroller.startScroll(
                getContainerCurrentlyOnTop().getWidth(), 0,
                -getContainerCurrentlyOnTop().getWidth(), 0);

        restoreItemAnimators();
        setState(SCROLLING_STATE);
    }

    private void onBackAnimationEnd() {

        restoreItemAnimators();

        finishBackSetup();
    }


    private void setContainerLayerType(int type) {
        containers[0].setLayerType(type, null);
        containers[1].setLayerType(type, null);
    }

    //Hardware layers are only used for the containers while they are animated.
    //In idle and transition states no layer is used and the adapters are active.
    private void setState(int state) {
        // Only TRANSITION_STATE blocks touch and movement. Any other state clears both flags,
        // which overrides earlier calls to setTouchBlocked or setMovementBlocked.
        this.state = state;
        if (state == TRANSITION_STATE) {
            setTouchBlocked(true);
            setMovementBlocked(true);
        } else {
            setTouchBlocked(false);
            setMovementBlocked(false);
        }

        if (state == IDLE_STATE || state == TRANSITION_STATE) {
            setContainerLayerType(LAYER_TYPE_NONE);
            setAdaptersActive(true);
        } else {
            setAdaptersActive(false);
            setContainerLayerType(LAYER_TYPE_HARDWARE);
        }
    }

    //method to call from the activity if we want to move up the stack without swapping in
    //new data.
    public void slideOut() {
        slideTopOut();
    }

//---------------------SETUP METHODS---------------------------------------------------------------

    public void setLayoutManagers(int listMode) {
        // Throws if setLayoutManagerLoader was never called.
        if (layoutManagerLoader == null) {
            throw new RuntimeException("No layoutManagerLoader connected!");
        }
        layoutMode = listMode;
        setupLayoutManager(0, listMode);
        setupLayoutManager(1, listMode);
    }


    public void setEmptyViews(int emptyViewID, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, then added explicitly. Each call adds another empty view to
        // both containers.
        emptyViews[0] = inflateView(containers[0], emptyViewID, inflater);
        emptyViews[1] = inflateView(containers[1], emptyViewID, inflater);
        containers[0].addView(emptyViews[0]);
        containers[1].addView(emptyViews[1]);
        lists[0].setEmptyView(emptyViews[0]);
        lists[1].setEmptyView(emptyViews[1]);
    }

    void init(Context context, AttributeSet attributeSet) {
        // This view draws nothing itself; only its children are drawn.
        setWillNotDraw(true);

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
        velocityTracker = VelocityTracker.obtain();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        DecelerateInterpolator interpolator = new DecelerateInterpolator();

        lists = new EmptyViewRecyclerView[]{createList(context, attributeSet), createList(context, attributeSet)};

        containers = new FrameLayout[]{createContainer(context), createContainer(context)};

        // Two null slots let setAdapterAt use set(index). Adapters are created on the first list
        // for each slot.
        adapters = new ArrayList<>(Arrays.asList(null, null));
        emptyViews = new View[2];
        itemAnimators = new RecyclerView.ItemAnimator[2];

        containers[0].addView(lists[0]);
        containers[1].addView(lists[1]);

        dimOverlay = new FrameLayout(context);
        dimOverlay.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        dimOverlay.setBackgroundColor(Color.BLACK);
        // Child order is containers[1], the overlay, then containers[0]. The overlay stays in the
        // middle from here on.
        addView(containers[1]);
        addView(dimOverlay);
        addView(containers[0]);
        scroller = new Scroller(context, interpolator);
    }

    public interface BackListener {
        void onBack();
    }

    public interface ForwardCompleteListener {
        void onForwardComplete();
    }

    public interface AdapterLoader<T extends SelectableAdapter.Item> {
        SectionAdapter<SectionAdapter.RippleViewHolder, T> getAdapter(Vector<T> itemList);
    }

    public interface LayoutManagerLoader {
        RecyclerView.LayoutManager getLayoutManager(SectionAdapter adapter, int mode);
    }

    public interface ListFeeder<IT extends SelectableAdapter.Item> {
        Vector<IT> getPreviousItemList();
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Top x is the down position plus finger travel since lastX, clamped to [0, width]. Bottom
         * x moves half as far, clamped to [-width/2, 0]. For example, a 200 px drag moves the top
         * by 200 and the bottom by 100.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            //set container offset based on delta x from current x, last x and start x (where left container began)
            getContainerCurrentlyOnTop().setX(Math.min(Math.max(topStartX + (e2.getX() - lastX), 0),
                    getContainerCurrentlyOnTop().getWidth()));

            //Move the bottom container by 50 % of x offset
            getContainerCurrentlyOnBottom().setX(Math.min(Math.max(
                    bottomStartX + (e2.getX() - lastX) * 0.5f, -getContainerCurrentlyOnBottom().getWidth() * 0.5f), 0));

            updateDimOverlay(getContainerCurrentlyOnTop().getX());
            return true;
        }
    }

    public SectionAdapter<SectionAdapter.RippleViewHolder, IT> getCurrentAdapter() {
        return adapters.get(topIndex);
    }

    public SectionAdapter<SectionAdapter.RippleViewHolder, IT> getPreviousAdapter() {
        return adapters.get(bottomIndex);
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While blocked, the default FrameLayout behaviour applies and children get the events.
        if (touchBlocked) {
            return super.onInterceptTouchEvent(ev);
        }
        //don't intercept if we can't scroll back
        if (!hasPreviousItems()) {
            return false;
        }
        switch (ev.getAction()) {
            //record start positions and stop a running animation
            case (MotionEvent.ACTION_DOWN): {
                downX = ev.getX();
                downY = ev.getY();
                lastX = downX;
                topStartX = getContainerCurrentlyOnTop().getX();
                bottomStartX = getContainerCurrentlyOnBottom().getX();
                // A touch during any animation stops it and takes over the gesture at once. When
                // idle, the touch goes to the lists.
                if (interruptScroll()) return true;
                return false;
            }
            //intercept only in X dimension
            case (MotionEvent.ACTION_MOVE): {
                float x = ev.getX();
                float y = ev.getY();
                float xDiffFromDown = Math.abs(x - downX);
                float yDiffFromDown = Math.abs(y - downY);
                // To intercept, the move needs more horizontal than vertical travel since down,
                // and more than touchSlop since lastX. lastX equals downX until the gesture is
                // intercepted.
                float deltaX = x - lastX;
                // If directional drag detected
                if (xDiffFromDown > yDiffFromDown && Math.abs(deltaX) > touchSlop) {
                    setState(DRAGGING_STATE);
                    //show bottom container
                    showContainers();
                    //capture the last value
                    lastX = x;
                    // lastX moves here, so the slop distance is not applied to the container
                    // offset.
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event is fed to the tracker so handleRelease can read the velocity.
        velocityTracker.addMovement(ev);

        //process the event. The return value is ignored, the release is handled on ACTION_UP or
        // ACTION_CANCEL.
        gestureDetector.onTouchEvent(ev);

        switch (ev.getAction()) {
            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_UP): {
                handleRelease();
            }
        }
        // Once intercepted, every event of the gesture is consumed.
        return true;
    }

//----------------------------Scrolling and updating from external sources-----------------------------

    public void setAdapterLoader(AdapterLoader<IT> adapterLoader) {
        this.adapterLoader = adapterLoader;
    }

    public void setEnabledAll(boolean enabled) {
        if (enabled) {
            getListCurrentlyOnTop().setEnabled(true);
        } else {
            getListCurrentlyOnTop().setEnabled(false);
        }
        // The bottom list is always disabled here, whatever the argument.
        getListCurrentlyOnBottom().setEnabled(false);
    }

    public void setInteractionMode(int selectionMode) {
        if (adapters.get(0) != null) {
            adapters.get(0).setChoiceMode(selectionMode);
        }
        if (adapters.get(1) != null) {
            adapters.get(1).setChoiceMode(selectionMode);
        }
    }

    public void setItemListAbove(Vector<IT> itemList) {
        if (getCurrentAdapter() == null) {
            setAdapterAt(itemList, topIndex);
            getListCurrentlyOnTop().setAdapter(getCurrentAdapter());
        } else {
            getCurrentAdapter().setItems(itemList);
        }
    }

    public void setItemListBelow(Vector<IT> itemList) {
            if (getPreviousAdapter() == null) {
                setAdapterAt(itemList, bottomIndex);
                getListCurrentlyOnBottom().setAdapter(getPreviousAdapter());
            } else {
                getPreviousAdapter().setItems(itemList);
            }
    }

    public void setLayoutManagerLoader(LayoutManagerLoader layoutManagerLoader) {
        this.layoutManagerLoader = layoutManagerLoader;
    }

    public void setListFeeder(ListFeeder<IT> listFeeder) {
        this.listFeeder = listFeeder;
    }

    public void setMovementBlocked(boolean blocked) {
        this.movementBlocked = blocked;
    }

    public void setOnBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    public void setOnForwardCompleteListener(ForwardCompleteListener listener) {
        this.forwardCompleteListener = listener;
    }

//------------------State management------------------------------------------------------------------

    public void setTouchBlocked(boolean blocked) {
        this.touchBlocked = blocked;
    }

    /**
     * Without animation, the list is loaded into the bottom slot and then made the top by swapping
     * roles.
     */
    public void setItemList(Vector<IT> itemList) {
        if (movementBlocked) {
            return;
        }

        setItemListBelow(itemList);

        //non-animated list change, prepare for forward movement
            prepareForward();
            postInvalidateOnAnimation();
    }

    //Method to set both lists while minimizing operations that could lead to cell drawing artifacts
    public void setItemLists(Vector<IT> listAbove, Vector<IT> listBelow) {
        // A null list leaves that side unchanged.
        if (listAbove != null) {
            setItemListAbove(listAbove);
        }
        if (listBelow != null) {
            setItemListBelow(listBelow);
        }
        reorderContainers();
        showContainers();
        // Deferred because resetBottomOffset reads the container width, which is 0 before the
        // first layout.
        post(() ->
            resetBottomOffset()
        );
    }

    public void setItemListAnimated(Vector<IT> itemList) {
        //disable item animators, set list below, then slide it in from the right.
        transitionToList(itemList);
    }

    private void disableItemAnimators() {
        // Saves the current animators for restoreItemAnimators. Calling this twice without a
        // restore in between would save null.
        itemAnimators[0] = lists[0].getItemAnimator();
        itemAnimators[1] = lists[1].getItemAnimator();
        lists[0].setItemAnimator(null);
        lists[1].setItemAnimator(null);
    }

    private void restoreItemAnimators() {
        lists[0].setItemAnimator(itemAnimators[0]);
        lists[1].setItemAnimator(itemAnimators[1]);
    }

    private void transitionToList(Vector<IT> items) {
        if (movementBlocked) {
            return;
        }
        setState(TRANSITION_STATE);
        disableItemAnimators();
        setItemListBelow(items);
        // Posted so finishForwardScroll runs after the bottom list has received its items.
        // TRANSITION_STATE blocks touches until then.
        getContainerCurrentlyOnTop().post(this::finishForwardScroll);
    }

    public boolean interruptScroll() {
        // Any running animation, including TRANSITION_STATE, ends in DRAGGING_STATE.
        if (state != IDLE_STATE) {
            // A forward slide-in cut short still completes the forward move.
            if (state == SCROLLING_STATE && forwardCompleteListener != null) {
                forwardCompleteListener.onForwardComplete();
            }
            //stop post drag animation
            scroller.forceFinished(true);
            setState(DRAGGING_STATE);
            return true;
        }
        return false;
    }

    private void onForwardFinished() {
        if (forwardCompleteListener != null) {
            forwardCompleteListener.onForwardComplete();
        }
        finishBackSetup();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        boolean postInvalidate = false;

        if (scroller.computeScrollOffset()) {

            // Bottom x = -w/2 + currX/2, so it goes from -w/2 to 0 as the top goes from 0 to w.
            // For example, w 1000 and currX 400 give -300.
            getContainerCurrentlyOnTop().setX(scroller.getCurrX());

            //move bottom container with 50% offset
            getContainerCurrentlyOnBottom().setX
                    (-getContainerCurrentlyOnBottom().getWidth() * 0.5f + scroller.getCurrX() * 0.5f);
            updateDimOverlay(getContainerCurrentlyOnTop().getX());
            postInvalidate = true;
        } else if (state != IDLE_STATE) {
            //end animation and post necessary actions
            if (state == SCROLLING_STATE) {
                //do setup for whenever scrolling state ends
                onForwardFinished();

            } else if (state == TRANSITION_STATE) {
                //handled by a posted runnable
            } else if (state == POST_DRAG_STATE) {
                // The top container has slid fully out, so swap the roles and load the previous
                // list.
                performBack();
            } else if (state == BACK_ANIMATION) {
                // Returned to x = 0; only the bottom container needs hiding.
                finishBackSetup();
            }
        }
        if (postInvalidate) {
            postInvalidateOnAnimation();
        }
    }
}
