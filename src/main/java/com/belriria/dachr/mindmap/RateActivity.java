/*
 * Runs the rating flow in one container: a RateConversationFragment is added on a fresh start, and
 * when it reports a submitted rating, onRatingSubmit swaps in RateAppFragment. The conversation
 * fragment is looked up by its tag on every creation so that its listener can be attached again.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Asks for a rating first; once one is submitted, the store prompt takes its place.
 */
public class RateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);

        // After recreation the fragment is already there; only the listener is set again.
        RateConversationFragment conversation = (RateConversationFragment)
                getSupportFragmentManager().findFragmentByTag("rateConversation");
        if (savedInstanceState == null) {
            conversation = new RateConversationFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.rate_fragment_container, conversation, "rateConversation").commit();
        }
        if (conversation != null)
            conversation.setOnRatingSubmitListener(rating -> onRatingSubmit());
    }

    /**
     * No back stack entry is added, so Back from the store prompt leaves the activity instead of
     * returning to the rating step.
     */
    private void onRatingSubmit() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.rate_fragment_container, new RateAppFragment()).commit();
    }
}
