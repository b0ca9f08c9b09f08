package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MapExporter {
    public static File saveToCache(Context context, MindMapController controller, String filename){
        // Renders at a quarter of layout size, and writes the PNG into the cache "export" folder
        // with ".png" added to the name. PNG is lossless, so the quality of 100 has no effect.
        Bitmap bitmap = render(controller, 0.25f);
        File file = new File(context.getCacheDir() + "/export", filename + ".png");
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(file);
            // A missing or incomplete file is not handed on; compress reports a failed write by
            // returning false.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream))
                return null;
            outStream.flush();
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(outStream != null)
                try {
                    outStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
        }
        return file;
    }

    public static Bitmap renderScaled(MindMapController mapController, float targetWidth){
        Rect bounds = new Rect();
        mapController.layoutBounds(bounds);
        // Picks a scale so that the padded width comes out at about `targetWidth` pixels. For example, a
        // width of 1250 plus 750 is 2000, so targetWidth 500 gives 0.25 and a 500-pixel-wide bitmap.
        float finalScale = targetWidth / (bounds.width() + 750);
        return render(mapController, finalScale);
    }

    public static Bitmap render(MindMapController mapController, float scale){
        Rect bounds = new Rect();
        mapController.layoutBounds(bounds);
        // Each axis is padded by 750 layout units, and the cast drops the fraction. A 1000x600
        // layout at 0.25 gives 437x337. Both sizes must stay at least 1, or createBitmap throws.
        int bmpWidth = (int) ((bounds.width() + 750) * scale);
        int bmpHeight = (int) ((bounds.height() + 750) * scale);

        // The controller draws at the export scale. It is always set back to 1 afterwards, not to
        // the scale it had before.
        mapController.setScale(scale);

        Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Puts the map's origin at the centre of the bitmap.
        canvas.translate(bmpWidth / 2, bmpHeight / 2);
        mapController.draw(canvas, mapController.layoutBounds(new Rect()), -1.0);

        mapController.setScale(1);

        return bitmap;
    }
}
