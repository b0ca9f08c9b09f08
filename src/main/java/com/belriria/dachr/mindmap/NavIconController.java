/*
 * Translates an int state into a MaterialMenuDrawable icon and remembers the last state. That way
 * it can be written to a Bundle and reapplied when a drawable is attached later. A navIconState of
 * -1 means no state has been set yet. restoreState calls the drawable directly, so setNavIcon must
 * come first.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;

import com.balysv.materialmenu.MaterialMenuDrawable;

public class NavIconController {
    private MaterialMenuDrawable navIcon;
    private int navIconState = -1;

    private MaterialMenuDrawable.IconState stateToIcon(int state){
        // 0 is burger, 1 arrow, 2 X, and any other value becomes the check mark.
        if (state == 0) {
            return MaterialMenuDrawable.IconState.BURGER;
        }else if(state == 1){
            return MaterialMenuDrawable.IconState.ARROW;
        }else if(state == 2){
            return MaterialMenuDrawable.IconState.X;
        }
        return MaterialMenuDrawable.IconState.CHECK;
    }

    public MaterialMenuDrawable getNavIcon() {
        return navIcon;
    }

    public void setNavIconState(int state){
        navIcon.animateIconState(stateToIcon(state));
        navIconState = state;    }

    public void saveState(Bundle outState) {
        outState.putInt("navIconState", navIconState);
    }

    public void restoreState(Bundle savedInstanceState, int state) {
        // A saved Bundle wins over the default state passed in.
        if(savedInstanceState != null)
            navIconState = savedInstanceState.getInt("navIconState");
        else
            navIconState = state;

        navIcon.setIconState(stateToIcon(navIconState));
    }

    public void setNavIcon(MaterialMenuDrawable navIcon) {
        this.navIcon = navIcon;

        // The stored state is applied without animation. It is skipped while it is still -1.
        if(navIconState != -1)
            navIcon.setIconState(stateToIcon(navIconState));
    }
}
