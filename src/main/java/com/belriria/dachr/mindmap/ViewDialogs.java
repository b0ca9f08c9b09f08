/*
 * Wraps a view that reports when its action is done inside a dialog or a popup, and wires that
 * report to dismissing the container, so the view closes its own host.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewDialogs {

    public static <T extends View & ActionFinishedNotifier> Dialog showDialog(
            Activity act, T view, String titleText) {

        Dialog dialog = null;
        int layoutId;

        // Tablets get a regular dialog, phones a bottom sheet.
        if (act.getResources().getBoolean(R.bool.isTablet)) {
            dialog = new Dialog(act);
            layoutId = R.layout.tabletcompat_dialog_layout;
        } else {
            dialog = new BottomSheetDialog(act);
            layoutId = R.layout.tabletcompat_dialog_bottomsheet_layout;
        }

        // Either layout has to contain dialog_title and view_container, which are looked up below.
        dialog.setContentView(layoutId);
        // The content is set first because findViewById searches the dialog's content view.
        view.setOnActionFinishedListener(dialog::dismiss);

        TextView titleLabel = dialog.findViewById(R.id.dialog_title);
        titleLabel.setText(titleText);

        FrameLayout container = dialog.findViewById(R.id.view_container);
        // The view must not already have a parent, because addView rejects a view that has one.
        container.addView(view);

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();

        return dialog;
    }

    public static <T extends View & ActionFinishedNotifier> PopupWindow showPopup(
            Activity act, T view,  View anchor, int scrollY) {
        PopupWindow popup = new PopupWindow(act);
        popup.setContentView(view);             // set contained View
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setElevation(10);
        popup.setOutsideTouchable(true);        // auto dismiss
        // Placed just below the anchor and shifted up by scrollY pixels.
        popup.showAsDropDown(anchor, 0, -scrollY);

        // The listener dismisses the popup when the view reports that its action is done.
        view.setOnActionFinishedListener(popup::dismiss);

        return popup;
    }
}
