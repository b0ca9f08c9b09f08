/*
 * Holds a fixed id that getItemId reports for every subclass entry.
 */
package com.belriria.dachr.mindmap;

public abstract class MenuEntry implements SelectableAdapter.Item {
    long id;

    public MenuEntry(long id){
        this.id = id;
    }

    @Override
    public long getItemId() {
        return id;
    }
}
