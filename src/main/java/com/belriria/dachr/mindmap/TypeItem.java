/*
 * Holds an id, which is passed to the superclass, an optional icon and a label for one row of a
 * type list; hasIcon reports whether an icon was given.
 */
package com.belriria.dachr.mindmap;

import android.graphics.drawable.Drawable;

public class TypeItem extends ItemListLayout.Item {

    private String label;
    private Drawable icon;

    public TypeItem(int id, Drawable icon, String label) {
        super(id);
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean hasIcon() {
        return icon != null;
    }

    public String getLabel() {
        return label;
    }
}
