/*
 * Holds process-wide state created once in onCreate: one MindMapStore, one ColorPalette and the
 * start time. Static getters reach it from any Context by casting that context's application
 * context to MapApplication.
 */
package com.belriria.dachr.mindmap;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

public class MapApplication extends Application
{
    private MindMapStore mapStore;
    private ColorPalette palette;
    private long startTime;

    public static MindMapStore getMapStore(Context context)
    {
        return ((MapApplication) context.getApplicationContext()).mapStore;
    }

    public static ColorPalette getPalette(Context context)
    {
        return ((MapApplication) context.getApplicationContext()).palette;
    }

    public static long getUptimeNano(Context context)
    {
        // Gives nanoseconds elapsed since onCreate, using elapsedRealtimeNanos, which keeps
        // counting during deep sleep. For example, a start at 5,000,000,000 and a call at
        // 8,000,000,000 returns 3,000,000,000, which is three seconds.
        return SystemClock.elapsedRealtimeNanos() - ((MapApplication) context.getApplicationContext()).startTime;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startTime = SystemClock.elapsedRealtimeNanos();
        mapStore = new MindMapStore(this);
        palette = new ColorPalette(this);
    }
}
