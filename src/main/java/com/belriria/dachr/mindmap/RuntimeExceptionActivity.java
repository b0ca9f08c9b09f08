/*
 * Displays a crash's stack trace handed over in the starting Intent and offers two actions: mail
 * an error report through ErrorReportMailer, or close the screen.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the stack trace passed in "keyStackTrace", with buttons to mail an error report or exit.
 */
public class RuntimeExceptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_runtime_exception);

        TextView stackTraceText = findViewById(R.id.stack_trace_text);
        // A missing extra yields null, which TextView shows as empty text.
        stackTraceText.setText(getIntent().getStringExtra("keyStackTrace"));

        findViewById(R.id.sendErrorReportButton).setOnClickListener(
                view -> new ErrorReportMailer(this).launchMailChooser(this));
        findViewById(R.id.errorExitButton).setOnClickListener(view -> finish());
    }
}
