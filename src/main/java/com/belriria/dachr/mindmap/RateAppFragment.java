/*
 * Shows a prompt with two buttons: one opens the app's store listing, the other finishes the host
 * activity with a slide transition. Which button does what depends on the view ids looked up in
 * onCreateView.
 */
package com.belriria.dachr.mindmap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class RateAppFragment extends Fragment{
    Button noThanksButton;
    Button rateButton;

    /**
     * Tries the market: URI first, and falls back to the web listing when no activity handles it.
     * NO_HISTORY keeps the listing out of the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
     * opens it in a separate task.
     */
    private void openPlayStoreListing(){
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

    private void onRateButtonClicked(View view){
        openPlayStoreListing();
    }

    /**
     * The transition is applied right after finish, so it governs how this activity leaves.
     */
    private void onExitButtonClicked(View view){
        getActivity().finish();
        ActivityTransitions.slideInFromLeftSlow(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_app_layout, container, false);

        noThanksButton = v.findViewById(R.id.sendErrorReportButton);
        noThanksButton.setOnClickListener(view -> onExitButtonClicked(view));

        rateButton = v.findViewById(R.id.errorExitButton);
        rateButton.setOnClickListener(view -> onRateButtonClicked(view));

        return v;
    }
}
