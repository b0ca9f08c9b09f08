/*
 * Hosts a ColorPicker and a nested ExtendColorFragment. onCreateView fills the picker with seven
 * base colours in a fixed order and looks up the child fragment. On recreation it restores the
 * child's apply-to-children checkbox from the saved bundle. When the picker's overlay is tapped to
 * reset, the child panel is shown if that checkbox is checked, and the checkbox state is saved on
 * each save.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

public class ColorPickerFragment extends Fragment {
    AccelerateDecelerateInterpolator interpolator;
    /**
     * Copy of the checkbox state taken at the last reset; saving reads the checkbox directly
     * instead.
     */
    boolean recursiveType;
    private ColorPicker colorPicker;
    private LinearLayout rootLayout;
    private ExtendColorFragment extendColorFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.color_picker_layout, container, false);
        colorPicker = root.findViewById(R.id.color_picker);
        setupColorPicker(colorPicker);
        interpolator = new AccelerateDecelerateInterpolator();

        rootLayout = root.findViewById(R.id.color_picker_root_layout);

        // Looked up after setupColorPicker; the reset listener reads this field only when a reset
        // happens, by which time it is assigned.
        extendColorFragment = (ExtendColorFragment) getChildFragmentManager().findFragmentById(R.id.extend_color_fragment);
        if (savedInstanceState != null) {
            // Relies on the layout declaring the child fragment, since the lookup result is used
            // without a null check.
            extendColorFragment.setApplyToChildrenChecked(savedInstanceState.getBoolean("recursiveType"));
        }

        return root;
    }

    public void setupColorPicker(ColorPicker picker) {
        // This order fixes the index of each colour in the picker's lists.
        picker.addColor(R.color.colorBlueBase);
        picker.addColor(R.color.colorGreenBase);
        picker.addColor(R.color.colorYellowBase);
        picker.addColor(R.color.colorOrangeBase);
        picker.addColor(R.color.colorRedBase);
        picker.addColor(R.color.colorPurpleBase);
        picker.addColor(R.color.colorGreyBase);
        picker.setOnItemClickListener(new ColorPicker.ItemClickListener() {

        });
        picker.setOnResetListener(new ColorPicker.ResetListener() {
            @Override
            public void onReset() {
                // The extend panel is shown on reset only while apply-to-children is checked.
                recursiveType = extendColorFragment.isApplyToChildrenChecked();
                if (recursiveType) {
                    extendColorFragment.show();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("recursiveType", extendColorFragment.isApplyToChildrenChecked());
        super.onSaveInstanceState(outState);
    }
}
