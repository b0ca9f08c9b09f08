/*
 * Opens a mail app of the user's choice with a feedback message whose recipient and subject come
 * from string resources.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Like ErrorReportMailer, but the mail carries the feedback subject and no body.
 */
public class FeedbackMailer {

    private final String address;
    private final String subject;

    /**
     * Both strings are read once here, so an instance keeps the values from the configuration in
     * effect when it was built.
     */
    public FeedbackMailer(Context context) {
        address = context.getString(R.string.mail_email_address);
        subject = context.getString(R.string.mail_subject_feedback);
    }

    public void sendFeedback(Activity activity) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND).setType("plain/text")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{address})
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        // createChooser asks for an app every time instead of using a saved default.
        activity.startActivity(Intent.createChooser(emailIntent,
                activity.getString(R.string.mail_select_program)));
    }
}
