/*
 * Presents a rating scale from 0 to 10 as buttons in two rows, tracks the single chosen value, and
 * passes it to a listener when submit is pressed. Another button finishes the host activity.
 * selectedRating stays -1 until a rating button is tapped, so submit does nothing before then.
 * Once a rating is chosen, the listener must have been set, because onSubmitClicked calls it
 * without a null check.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

public class RateConversationFragment extends Fragment {
    Vector<Button> ratingButtons;
    Button notNowButton;
    Button submitButton;
    LinearLayout row1;
    LinearLayout row2;
    /**
     * -1 means nothing is chosen; otherwise it holds 0 to 10.
     */
    int selectedRating = -1;

    private OnRatingSubmitListener ratingListener;

    /**
     * Runs before the tapped button is highlighted, so exactly one button appears selected.
     */
    private void resetRatingButtons(){
        for(int i = 0; i < ratingButtons.size(); i++){
            ratingButtons.get(i).setBackground(getResources().getDrawable(R.drawable.rate_button_unselected));
            ratingButtons.get(i).setTextColor(getResources().getColor(R.color.colorTextDark));
        }
    }

    /**
     * Applied on the first rating tap; no shown code reverts it.
     */
    private void highlightSubmit(){
        submitButton.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    private void onSubmitClicked(View view){
        if(selectedRating != -1){
            ratingListener.onRatingSubmit(selectedRating);
        }
    }

    private void onExitClicked(View view){
        getActivity().finish();
        ActivityTransitions.slideInFromLeftSlow(getActivity());
    }

    /**
     * Each button captures its own rating in the click listener, and the value is copied into
     * selectedRating on tap.
     */
    private Button createRatingButton(final int rating){
        final Button button = new Button(getContext());
        button.setTextAppearance(getContext(), R.style.TextDark_ButtonText);
        button.setTextColor(getResources().getColor(R.color.colorTextDark));
        button.setText(Integer.toString(rating));

        // no state list animator, so the default button press animation is not applied
        button.setStateListAnimator(null);
        button.setBackground(getResources().getDrawable(R.drawable.rate_button_unselected));

        // Fixed 32 by 40 dp with 4 dp on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(32), dpToPx(40));
        params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        button.setLayoutParams(params);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                resetRatingButtons();
                highlightSubmit();
                button.setBackground(getResources().getDrawable(R.drawable.rate_button_selected));
                button.setTextColor(getResources().getColor(R.color.colorAccent));
                selectedRating = rating;
            }
        });
        return button;
    }

    /**
     * Scales by display density and truncates. Example: at density 2.0, 32 dp becomes 64 px.
     */
    private int dpToPx(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_conversation_layout, container, false);

        ratingButtons = new Vector<>();
        row1 = v.findViewById(R.id.rate_button_row_1);
        row2 = v.findViewById(R.id.rate_button_row_2);

        // Row 1 holds ratings 0 to 4 and row 2 holds 5 to 10, so the index in ratingButtons equals
        // the rating.
        for(int i = 0; i < 5; i++){
            Button button = createRatingButton(i);
            row1.addView(button);
            ratingButtons.add(button);
        }

        for(int i = 5; i < 11; i++){
            Button button = createRatingButton(i);
            row2.addView(button);
            ratingButtons.add(button);
        }

        notNowButton = v.findViewById(R.id.sendErrorReportButton);
        notNowButton.setOnClickListener(view -> onExitClicked(view));

        submitButton = v.findViewById(R.id.submitButton);
        submitButton.setOnClickListener(view -> onSubmitClicked(view));

        return v;
    }

    public interface OnRatingSubmitListener{
        void onRatingSubmit(int rating);
    }

    public void setOnRatingSubmitListener(OnRatingSubmitListener listener){
        ratingListener = listener;
    }
}
