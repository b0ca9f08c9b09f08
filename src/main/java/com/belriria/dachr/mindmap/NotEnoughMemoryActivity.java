/*
 * Shows a fixed notice with a single close button; it reads no extras and returns no result.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.os.Bundle;

/**
 * Told when an image export ran out of memory; the close button finishes it.
 */
public class NotEnoughMemoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_enough_memory);
        findViewById(R.id.close_button).setOnClickListener(view -> finish());
    }
}
