/*
 * Asks the user to confirm a delete and reports the answer as the result code in the caller's
 * onActivityResult.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the question passed in "keyTitle". OK finishes with RESULT_OK, cancel with
 * RESULT_CANCELED.
 */
public class DeleteConfirmationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_confirmation);

        TextView dialogTitleText = findViewById(R.id.dialog_title);
        dialogTitleText.setText(getIntent().getStringExtra("keyTitle"));

        findViewById(R.id.okButton).setOnClickListener(view -> {
            setResult(RESULT_OK);
            finish();
        });
        // Leaving with Back sets no result, which an Activity reports as RESULT_CANCELED, the same
        // as the cancel button.
        findViewById(R.id.cancel_button).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }
}
