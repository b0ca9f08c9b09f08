package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * The map screen, opened with the map in the "mmWrapper" extra.
 */
public class MapSurfaceActivity extends AppCompatActivity {
    private MapInfo mapInfo;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_surface);
        mapInfo = getIntent().getExtras().getParcelable("mmWrapper");

        toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mapInfo.getName());
    }
}
