package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Like ErrorReportMailer, but the mail carries the feedback subject and no body.
 */
public class FeedbackMailer {

    private Intent emailIntent;

    public FeedbackMailer(Context context) {
        emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new
                String[]{context.getResources()
                .getString(R.string.mail_email_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context
                .getResources().getString(R.string.mail_subject_feedback));
    }

    public void sendFeedback(Activity activity) {
        activity.startActivity(Intent.createChooser(emailIntent,
                activity.getResources().getString(R.string.mail_select_program)));
    }
}
