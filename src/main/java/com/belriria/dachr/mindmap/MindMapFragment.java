package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;

// Holds a reference to the map controller
public class MindMapFragment extends Fragment {
    private MindMapController controller;

    public MindMapFragment() { }

    /**
     * getController returns null until this is called; the controller is supplied from outside after
     * construction.
     */
    public void setController(MindMapController controller) {
        this.controller = controller;
    }

    public MindMapController getController() {
        return controller;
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
