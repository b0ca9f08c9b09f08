package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;

// Holds a reference to the map controller
public class MindMapFragment extends Fragment {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
