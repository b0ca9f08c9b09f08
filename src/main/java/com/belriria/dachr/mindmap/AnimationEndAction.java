/*
 * Adapts Animation.AnimationListener so that subclasses implement only onAnimationFinished, which
 * runs when the animation ends; start and repeat events are ignored.
 */
package com.belriria.dachr.mindmap;

import android.view.animation.Animation;

public abstract class AnimationEndAction implements Animation.AnimationListener{

	public abstract void onAnimationFinished();


	public void onAnimationStart(Animation animation){}

	public void onAnimationEnd(Animation animation){
		onAnimationFinished();
	}

	public void onAnimationRepeat(Animation animation){}

}
