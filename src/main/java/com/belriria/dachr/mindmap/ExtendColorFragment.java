/*
 * A panel fragment that holds an apply-to-children checkbox. The panel is created invisible at a
 * fixed height and is revealed by show with a growing animation. show and both checkbox accessors
 * use views set in onCreateView, so they work only after the view has been created.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;

public class ExtendColorFragment extends Fragment {
    CheckBox applyToChildrenCheckBox;
    View rootView;
    AccelerateDecelerateInterpolator interpolator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.test_apply_to_children, container, false);
        // The fixed height from the extend_color_height dimension is also the end height of show's
        // animation.
        ViewGroup.LayoutParams newParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.extend_color_height));
        rootView.setLayoutParams(newParams);
        rootView.setVisibility(View.INVISIBLE);

        applyToChildrenCheckBox = rootView.findViewById(R.id.checkbox);
        interpolator = new AccelerateDecelerateInterpolator();
        return rootView;
    }

    public void show() {
        int finalHeight = (int) getResources().getDimension(R.dimen.extend_color_height);
        rootView.setVisibility(View.VISIBLE);
        //simply grows the layout panel
        ResizeAnimation resizeAnimation = new ResizeAnimation(rootView, rootView.getWidth(), rootView.getWidth(), finalHeight, 0);
        resizeAnimation.setInterpolator(interpolator);
        // The grow lasts 200 ms and uses the accelerate-decelerate interpolator built in
        // onCreateView.
        resizeAnimation.setDuration(200);
        rootView.startAnimation(resizeAnimation);
    }

    public boolean isApplyToChildrenChecked(){
        return applyToChildrenCheckBox.isChecked();
    }

    public void setApplyToChildrenChecked(boolean isChecked){
        applyToChildrenCheckBox.setChecked(isChecked);
    }

}
