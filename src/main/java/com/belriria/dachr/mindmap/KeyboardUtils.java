/*
 * Shows or hides the soft keyboard for an Activity, using whatever view currently has focus. Both
 * methods do nothing when the input method service is unavailable. Hiding also does nothing when
 * no view is focused, because the window token comes from that view.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void showKeyboard(Activity activity){
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null){
            // SHOW_FORCED asks the keyboard to stay open until it is hidden explicitly. The target
            // is the focused view, which may be null.
            inputMethodManager.showSoftInput(
                    activity.getCurrentFocus(),
                    InputMethodManager.SHOW_FORCED);
        }
    }

    public static void hideKeyboard(Activity activity){
        // hide the soft keyboard
        View view = activity.getCurrentFocus();
        if (view != null){
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null){
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        0);
            }
        }
    }
}
