/*
 * Builds a vertical panel that holds a 9-column grid of 36 color swatches taken from the app
 * palette, followed by an inflated row with a checkbox. Swatch taps and checkbox changes are
 * passed to optional listeners that the caller sets. Each swatch is created through
 * createColorItem, which records the swatch's grid position in colorIndexMap. setSelected relies
 * on that table to turn a palette index into a grid position. The constructor must build the grid
 * and the row before adding them to the panel.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class ColorPickerView extends LinearLayout implements ActionFinishedNotifier{
    /**
     * Checkbox inside the row; it is toggled both by direct taps and by taps anywhere on the row.
     */
    CheckBox checkBox;
    ColorPalette palette;
    View recursiveRow;
    private ActionFinishedListener actionFinishedListener;
    private OnColorPickedListener colorPickedListener;
    private OnRecursiveCheckListener recursiveCheckListener;
    private Resources resources;
    private ColorGridView<ColorItem> colorPicker;

    // maps a color index to its position in the grid
    int[] colorIndexMap = new int[36];
    /**
     * Next grid position to hand out. It is incremented once per swatch created, so it stays equal
     * to the number of swatches added so far, provided every created item is added at once.
     */
    private int colorCounter = 0;

    /**
     * initColorPicker and initRecursiveRow must run before the addView calls, because they create
     * the views those calls add; the grid is added first, so it sits above the row.
     */
    public ColorPickerView(Context context){
        super(context);
        this.setOrientation(VERTICAL);
        this.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        initColorPicker(context);
        initRecursiveRow(context);
        addView(colorPicker);
        addView(recursiveRow);
    }

    /**
     * Looks up the palette scheme, records where the swatch will land in the grid, and returns an
     * item that carries the palette index. The mapping is correct only if the caller adds the item
     * to the grid immediately, as every call in initColorPicker does.
     */
    private ColorItem createColorItem(int index){
        ColorScheme scheme = palette.getColorSet(index);
        mapColorIndex(index);
        return new ColorItem(scheme.getBaseColor(), scheme.getAccentColor(), index);
    }

    private void initRecursiveRow(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false, so the row is not added here; the constructor adds it after the
        // grid.
        recursiveRow = inflater.inflate(R.layout.test_apply_to_children, this, false);
        // Toggling the checkbox fires its change listener, so row taps and direct checkbox taps
        // both reach onRecursiveCheckChanged.
        recursiveRow.setOnClickListener(view -> onRowClicked(view));
        checkBox = recursiveRow.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> onRecursiveCheckChanged(compoundButton, checked));
    }

    private void onRowClicked(View view){
        checkBox.toggle();
    }

    /**
     * With no listener set, the change is ignored.
     */
    private void onRecursiveCheckChanged(CompoundButton compoundButton, boolean checked){
        if(recursiveCheckListener != null){
            recursiveCheckListener.onCheckedChanged(checked);
        }
    }

    private void onColorSelected(ColorItem colorItem){
        if(colorPickedListener != null){
            colorPickedListener.onColorPicked(colorItem);
        }
    }

    /**
     * Example: the first swatch created is palette index 3, so colorIndexMap[3] = 0; the second is
     * 7, so colorIndexMap[7] = 1. An index outside 0 to 35 throws ArrayIndexOutOfBoundsException.
     */
    private void mapColorIndex(int colorIndex){
        colorIndexMap[colorIndex] = colorCounter;
        colorCounter++;
    }

    private void initColorPicker(Context context){
        colorPicker = new ColorGridView<>(context);

        resources = getResources();
        // 36 swatches in 9 columns give 4 rows.
        colorPicker.setColumns(9);
        // Width fills the parent, and the height comes from a dimension resource.
        colorPicker.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) resources.getDimension(R.dimen.color_picker_height)));
        // palette must be assigned before any createColorItem call.
        palette = MapApplication.getPalette(context);

        // color indexes in the order they appear in the grid
        colorPicker.addSwatch(createColorItem(3));
        colorPicker.addSwatch(createColorItem(7));
        colorPicker.addSwatch(createColorItem(4));
        colorPicker.addSwatch(createColorItem(8));
        colorPicker.addSwatch(createColorItem(9));
        colorPicker.addSwatch(createColorItem(0));
        colorPicker.addSwatch(createColorItem(10));
        colorPicker.addSwatch(createColorItem(11));
        colorPicker.addSwatch(createColorItem(12));
        colorPicker.addSwatch(createColorItem(18));
        colorPicker.addSwatch(createColorItem(19));
        colorPicker.addSwatch(createColorItem(20));
        colorPicker.addSwatch(createColorItem(21));
        colorPicker.addSwatch(createColorItem(22));
        colorPicker.addSwatch(createColorItem(23));
        colorPicker.addSwatch(createColorItem(24));
        colorPicker.addSwatch(createColorItem(25));
        colorPicker.addSwatch(createColorItem(26));
        colorPicker.addSwatch(createColorItem(5));
        colorPicker.addSwatch(createColorItem(13));
        colorPicker.addSwatch(createColorItem(14));
        colorPicker.addSwatch(createColorItem(1));
        colorPicker.addSwatch(createColorItem(15));
        colorPicker.addSwatch(createColorItem(6));
        colorPicker.addSwatch(createColorItem(16));
        colorPicker.addSwatch(createColorItem(17));
        colorPicker.addSwatch(createColorItem(2));
        colorPicker.addSwatch(createColorItem(27));
        colorPicker.addSwatch(createColorItem(28));
        colorPicker.addSwatch(createColorItem(29));
        colorPicker.addSwatch(createColorItem(30));
        colorPicker.addSwatch(createColorItem(31));
        colorPicker.addSwatch(createColorItem(32));
        colorPicker.addSwatch(createColorItem(33));
        colorPicker.addSwatch(createColorItem(34));
        colorPicker.addSwatch(createColorItem(35));

        // Each palette index from 0 to 35 is added exactly once above, so every entry of
        // colorIndexMap holds a grid position.
        colorPicker.setOnColorSelectedListener(colorItem -> onColorSelected(colorItem));
    }

    /**
     * CompoundButton.setChecked notifies the change listener when the state actually changes, so
     * calling this also reaches recursiveCheckListener.
     */
    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    /**
     * A swatch that keeps its palette index, so the color-picked listener receives the palette
     * index rather than the grid position.
     */
    class ColorItem extends ColorGridView.Swatch{

        private int index;

        public ColorItem(int baseColor, int accentColor, int index){
            super(baseColor, accentColor);
            this.index = index;
        }

        public int getIndex(){
            return index;
        }

    }

    @Override
    public void setOnActionFinishedListener(ActionFinishedListener listener){
        actionFinishedListener = listener;
    }

    public interface OnColorPickedListener {
        void onColorPicked(ColorItem colorItem);
    }

    public interface OnRecursiveCheckListener{
        void onCheckedChanged(boolean checked);
    }

    public void setOnColorPickedListener(OnColorPickedListener listener){
        colorPickedListener = listener;
    }

    public void setOnRecursiveCheckListener(OnRecursiveCheckListener listener){
        recursiveCheckListener = listener;
    }

    /**
     * Same effect as setChecked, and the listener fires on a real change in the same way.
     */
    public void setRecursiveColorChecked(boolean checked){
        checkBox.setChecked(checked);
    }

    /**
     * GONE removes the row from layout, so the panel shrinks to the grid; the checkbox keeps its
     * checked state.
     */
    public void setRecursiveColorEnabled(boolean enabled){
        recursiveRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns a palette index into a grid position through colorIndexMap. For example,
     * setSelected(0) selects grid position 5, the sixth swatch in the first row.
     */
    public void setSelected(int colorIndex){
        colorPicker.selectSwatch(colorIndexMap[colorIndex], false);
    }

}
