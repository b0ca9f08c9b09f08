/*
 * Builds a send intent whose address, subject and body text come from app string resources, then
 * opens a system chooser over it so the user picks a mail program. The intent is built once in the
 * constructor, and launchMailChooser reuses it on each call; the context passed must be able to
 * start activities.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.Intent;

public class ErrorReportMailer {

    private Intent emailIntent;

    public ErrorReportMailer(Context context) {
        emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new
                String[]{context.getResources()
                .getString(R.string.mail_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context
                .getResources().getString(R.string.mail_subject_error));
        emailIntent.putExtra(Intent.EXTRA_TEXT, context
                .getResources().getString(R.string.mail_hint_error));
    }

    public void launchMailChooser(Context context) {
        context.startActivity(Intent.createChooser(emailIntent,
                context
                        .getResources().getString(R.string
                                .mail_select_program)));
    }
}
