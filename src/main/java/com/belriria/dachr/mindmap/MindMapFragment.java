package com.belriria.dachr.mindmap;

import android.os.Bundle;

// Holds a reference to the map controller
public class MindMapFragment extends android.support.v4.app.e {
    private MindMapController model;

    public MindMapFragment() { }

    /**
     * getModel returns null until this is called; the controller is supplied from outside after
     * construction.
     */
    public void setModel(MindMapController model) {
        this.model = model;
    }

    public MindMapController getModel() {
        return model;
    }

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        b(true);
    }

    @Override
    public void u() {
        super.u();
    }
}
