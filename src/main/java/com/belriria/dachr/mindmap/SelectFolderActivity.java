/*
 * Runs a folder picker. SelectFolderFragment browses from the folderId, sortOrder and excludeIds
 * extras, and its callbacks drive this activity. Entering a folder or going back updates the
 * toolbar title, a move choice returns the folder id to the caller, and a cancel finishes without
 * a result. Back is first offered to the fragment, which walks up the folder tree.
 */
package com.belriria.dachr.mindmap;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Hosts SelectFolderFragment and returns the chosen folder as "moveToFolderId" with RESULT_OK.
 * The toolbar shows the folder being browsed.
 */
public class SelectFolderActivity extends AppCompatActivity {
    private SelectFolderFragment fragment;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        toolbar = findViewById(R.id.select_folder_toolbar);
        toolbar.setTitle(getString(R.string.menu_files));

        // After recreation the fragment is already there; only its listeners are set again.
        fragment = (SelectFolderFragment) getSupportFragmentManager()
                .findFragmentByTag("selectFolderFragment");
        if (fragment == null) {
            Bundle extras = getIntent().getExtras();
            // The starting Intent must carry extras or this throws; an int extra that is absent
            // reads as 0.
            fragment = SelectFolderFragment.newInstance(extras.getInt("folderId"),
                    extras.getInt("sortOrder"), extras.getIntegerArrayList("excludeIds"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.select_folder_container, fragment, "selectFolderFragment").commit();
        }
        fragment.setOnMoveListener(folderId -> onMove(folderId));
        fragment.setOnCancelListener(() -> finish());
        fragment.setOnFolderSelectedListener(folder -> toolbar.setTitle(folder.getTitle()));
        // A null folder means the top level, which shows the same title that onCreate sets.
        fragment.setOnBackListener(folder -> toolbar.setTitle(
                folder == null ? getString(R.string.menu_files) : folder.getTitle()));
    }

    private void onMove(int folderId) {
        Intent result = new Intent();
        result.putExtra("moveToFolderId", folderId);
        // Finishing right away hands the result to the caller's onActivityResult.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Inside a folder Back goes up one level; at the top it closes the picker.
        if (!fragment.handleBack())
            super.onBackPressed();
    }
}
