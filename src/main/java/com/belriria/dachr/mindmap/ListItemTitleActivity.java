/*
 * Shows a dialog-style screen asking for a title. The heading comes from the string resource id in
 * "argDialogTitle", and the field is prefilled from "argExistingName" when that is present. OK
 * returns the entered text under "title" with RESULT_OK. Cancel only hides the keyboard and
 * finishes.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ListItemTitleActivity extends Activity {
    private EditText titleEdit;

    private void saveTitleAndFinish() {
        String title = titleEdit.getText().toString();

        Intent result = new Intent();
        result.putExtra("title", title);
        setResult(RESULT_OK, result);
        finish();
    }

    private void onCancelClicked(View view) {
        KeyboardUtils.hideKeyboard(ListItemTitleActivity.this);
        finish();
    }

    private void onOkClicked(Button button, View view) {
        // Disabling the button first means a repeated tap cannot run saveTitleAndFinish a second
        // time before the activity closes.
        button.setEnabled(false);
        KeyboardUtils.hideKeyboard(ListItemTitleActivity.this);
        saveTitleAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_map_layout);

        titleEdit = findViewById(R.id.title_edit_text);

        TextView dialogTitleText = findViewById(R.id.dialog_title);

        // The launching intent must carry extras with a valid string resource id. If the key is
        // missing, getInt returns 0, which getString cannot resolve.
        int titleId = getIntent().getExtras().getInt("argDialogTitle");

        dialogTitleText.setText(getResources().getString(titleId));

        String existingName = getIntent().getExtras().getString("argExistingName");
        if (existingName != null) {
            titleEdit.setText(getIntent().getExtras().getString("argExistingName"));
        }

        Button cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> {
            onCancelClicked(view);
        });

        Button okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(view -> {
            onOkClicked(okButton, view);
        });
    }
}
