/*
 * Shows the share types as a plain list and hands the tapped row's index back to the caller, which
 * passes it on to ShareHelper.share.
 */
package com.belriria.dachr.mindmap;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the share types in the order ShareHelper.share handles them and returns the chosen
 * position as "shareType" with RESULT_OK.
 */
public class ShareMenu extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.share_types)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent result = new Intent();
        // The result is the raw row index, so the order of the share_types array and ShareHelper's
        // numbering must match.
        result.putExtra("shareType", position);
        setResult(RESULT_OK, result);
        finish();
    }
}
