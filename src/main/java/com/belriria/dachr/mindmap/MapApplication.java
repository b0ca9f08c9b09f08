package com.belriria.dachr.mindmap;

import android.app.Application;
import android.content.Context;

/**
 * Holds one map store and one palette per process, both created in onCreate.
 */
public class MapApplication extends Application
{
    private MindMapStore mapStore;
    private ColorPalette dataStore;

    public static MindMapStore getMapStore(Context context)
    {
        // The cast works only when this class is the app's Application; otherwise it throws
        // ClassCastException.
        return ((MapApplication) context.getApplicationContext()).mapStore;
    }

    public static ColorPalette getDataStore(Context context)
    {
        return ((MapApplication) context.getApplicationContext()).dataStore;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mapStore = new MindMapStore(this);
        dataStore = new ColorPalette(this);
    }
}
