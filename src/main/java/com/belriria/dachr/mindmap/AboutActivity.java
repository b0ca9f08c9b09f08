/*
 * Shows the legal screen. onCreate inflates the about layout and fills its list with one row per
 * entry of Credits.libraries through the inner adapter. When the layout has a toolbar, onCreate
 * installs it as the action bar with the legal title and a back arrow. Any options item closes the
 * activity.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ListView attributionList;
    private AttributionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        attributionList = findViewById(R.id.attribution_list);
        // The adapter keeps the application context and uses it both for the inflater and for
        // resolving each credit's texts.
        adapter = new AttributionAdapter(getApplicationContext());
        attributionList.setAdapter(adapter);

        toolbar = findViewById(R.id.about_toolbar);
        // Title and back arrow are set only when the layout provides this toolbar; without it the
        // screen still shows the list.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.pref_legal_title));
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selected item is handled the same way, so the toolbar's back arrow, dispatched
        // here as the home item, just finishes the screen.
        finish();
        return true;
    }

    private class AttributionAdapter extends BaseAdapter {
        private final Context context;

        public AttributionAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // One row per credit; an empty array gives an empty list.
            return Credits.libraries.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its three texts are overwritten below, so
            // the row layout must contain all three views.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.attribution_list_item, parent, false);
            }

            TextView nameOfItem = convertView.findViewById(R.id.title_of_software);
            TextView originalCopyright = convertView.findViewById(R.id.original_copyright);
            TextView licenseDescription = convertView.findViewById(R.id.license_desc);

            Credits.LibraryCredit credit = Credits.libraries[position];

            nameOfItem.setText(credit.getName(context));
            originalCopyright.setText(credit.getCopyright(context));
            licenseDescription.setText(credit.getLicense(context));
            return convertView;
        }
    }
}
