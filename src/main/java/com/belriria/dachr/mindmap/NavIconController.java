package com.belriria.dachr.mindmap;

import android.os.Bundle;

public class NavIconController {
    private com.a.a.a navIcon;
    /**
     * -1 means no state yet, so setNavIcon leaves the icon as it is.
     */
    private int navIconState = -1;

    /**
     * Any state outside 0 to 2 maps to CHECK.
     */
    private com.a.a.a.b stateToIcon(int state){
        if (state == 0) {
            return com.a.a.a.b.BURGER;
        }else if(state == 1){
            return com.a.a.a.b.ARROW;
        }else if(state == 2){
            return com.a.a.a.b.X;
        }
        return com.a.a.a.b.CHECK;
    }

    public com.a.a.a getNavIcon() {
        return navIcon;
    }

    public void setNavIconState(int state){
        navIcon.b(stateToIcon(state));
        navIconState = state;    }

    public void saveState(Bundle outState) {
        outState.putInt("navIconState", navIconState);
    }

    /**
     * A saved bundle takes priority over the passed state. setNavIcon must have been called first,
     * because navIcon is used directly.
     */
    public void restoreState(Bundle savedInstanceState, int state) {
        if(savedInstanceState != null)
            navIconState = savedInstanceState.getInt("navIconState");
        else
            navIconState = state;

        navIcon.a(stateToIcon(navIconState));
    }

    public void setNavIcon(com.a.a.a navIcon) {
        this.navIcon = navIcon;

        if(navIconState != -1)
            navIcon.a(stateToIcon(navIconState));
    }
}
