/*
 * Provides a rounded, elevated white container that is placed beside a node's rectangle within a
 * scene rectangle. It appears with a fade-in while growing from its top centre, and disappears
 * with a fade-out. Placement uses the bubble's current width and height, so it is only correct
 * once the bubble has been measured.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class PopupBubble extends RelativeLayout{

    public PopupBubble(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setElevation(12.0f);
        setBackground(context.getDrawable(R.drawable.ripple_rounded_white));
        invalidate();
    }

    /**
     * Only runs while visible. At the end of the animation the bubble becomes INVISIBLE, so it
     * keeps its layout space.
     */
    public void fadeOut() {
        if(getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new AnimationEndAction() {
                @Override
                public void onAnimationFinished() {
                    setVisibility(View.INVISIBLE);
                }
            });
            startAnimation(fadeOut);
        }
    }

    /**
     * nodeRect is grown by 30 px on every side in place, so the caller's Rect is changed.
     */
    public void showNear(Rect sceneRect, Rect nodeRect){
        nodeRect.left -= 30;
        nodeRect.top -= 30;
        nodeRect.right += 30;
        nodeRect.bottom += 30;

        // Goes above the node when there is room, otherwise below it. Example: padded top 500,
        // scene top 0, height 200; 200 < 500, so Y = 300.
        if(getHeight() < nodeRect.top - sceneRect.top){
            setY(nodeRect.top - getHeight());
        }else{
            setY(nodeRect.bottom);
        }

        // If half the width does not fit left of the node centre, the bubble is pinned to the
        // scene's left edge. If it does not fit on the right, it is pinned to the right edge.
        // Otherwise it is centred on the node.
        if(getWidth() / 2 > nodeRect.centerX() - sceneRect.left){
            // popup is too close to the left side;
            setX(sceneRect.left);
        }else if(getWidth() / 2 > sceneRect.right - nodeRect.centerX()){
            setX(sceneRect.right - getWidth());
        }else{
            setX(nodeRect.centerX() - getWidth() / 2);
        }

        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // The scale pivot is the top centre, so the bubble grows downward and outward from its top
        // edge.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, getWidth() / 2, 0);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(100);
        setVisibility(View.VISIBLE);
        startAnimation(animationSet);
    }
}
