/*
 * A popup bubble with copy, cut and paste buttons that report the action codes 0, 1 and 2 to a
 * listener and then fade out. If no listener is set, a click does nothing and the bubble stays.
 * The availability setters only dim an icon to alpha 97; a dimmed button still reports its action
 * when clicked. Paste starts out dimmed.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

public class CutPasteBar extends PopupBubble {


    public interface ActionListener  {
        void onActionSelected(int action);
    }

    ImageButton copyButton;
    ImageButton cutButton;
    ImageButton pasteButton;
    private ActionListener listener;

    public CutPasteBar(Context context) {
        super(context);
        inflate(context, R.layout.cop_cut_paste_layout, this);
        setVisibility(View.INVISIBLE);
        copyButton = findViewById(R.id.copy_button);
        cutButton = findViewById(R.id.cut_button);
        pasteButton = findViewById(R.id.paste_button);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // Code 0 is copy; the bubble fades only after the listener has run.
                    listener.onActionSelected(0);
                    fadeOut();
                }
            }
        });
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onActionSelected(1);
                    fadeOut();
                }
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onActionSelected(2);
                    fadeOut();
                }
            }
        });
        setPasteAvailable(false);
    }

    public void setCutAvailable(boolean cuttable) {
        if(cuttable) {
            cutButton.setImageAlpha(255);
        } else {
            // 97 of 255 dims the icon to about 38 % opacity, and the button stays clickable.
            cutButton.setImageAlpha(97);
        }

    }

    public void setOnButtonPressedListener(ActionListener listener) {
        this.listener = listener;
    }

    public void setPasteAvailable(boolean pasteable) {
        if(pasteable) {
            pasteButton.setImageAlpha(255);
        } else {
            pasteButton.setImageAlpha(97);
        }
    }

}
