/*
 * Edits a node's title and note in two text fields. The fields start from the node data in the
 * arguments, or from text saved in onSaveInstanceState after a recreation, so typed edits are
 * kept. onDataChanged copies the field contents into the node data it is given when they differ
 * from the original and marks that data type 0. Tapping a field's layout focuses the field and
 * shows the keyboard, and a focus listener is told whenever either field gains focus.
 */
package com.belriria.dachr.mindmap;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NodeEditTextFragment extends Fragment implements EditActivity
        .OnDataChangedListener {

    private MindMapNodeData dataPackage;
    private TextFocusListener focusListener;
    private TextInputEditText titleEdit;
    private TextInputEditText noteEdit;
    private TextInputLayout titleLayout;
    private TextInputLayout noteLayout;
    /**
     * Read from the activity's intent in onCreateView; that intent has to carry extras, or
     * getExtras returns null.
     */
    boolean hasChildren = false;
    boolean modified = false;

    public static NodeEditTextFragment newInstance(MindMapNodeData
                                                           dataPackage) {
        NodeEditTextFragment fragment = new
                NodeEditTextFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("keyDataPackage",
                dataPackage);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void focusNoteField(View v) {
        noteEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity());
    }

    private void focusTitleField(View v) {
        titleEdit.requestFocus();
        KeyboardUtils.showKeyboard(getActivity());
    }

    /**
     * Only gaining focus is reported; losing it is ignored, and the same holds for the note field.
     */
    private void onTitleFocusChanged(View v, boolean hasFocus) {
        if (focusListener != null && hasFocus) {
            focusListener.onTextFieldFocused();
        }
    }
    private void onNoteFocusChanged(View v, boolean hasFocus) {
        if (focusListener != null && hasFocus) {
            focusListener.onTextFieldFocused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout
                .edit_node_text_layout, container, false);
        titleEdit = rootView
                .findViewById(R.id.node_name_edit_text);
        noteEdit = rootView
                .findViewById(R.id.node_note_edit_text);

        titleLayout = rootView
                .findViewById(R.id.node_name_edit_text_layout);
        noteLayout = rootView
                .findViewById(R.id.node_note_edit_text_layout);
        dataPackage = getArguments()
                .getParcelable("keyDataPackage");
        hasChildren = getActivity().getIntent().getExtras().getBoolean("hasChildren");
        String title;
        String note;
        // Saved text wins over the node data, so edits typed before a rotation come back instead
        // of the stored title and note.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString
                    ("savedTitle");
            note = savedInstanceState
                    .getString("savedNote");
        } else {
            title = dataPackage.getTitle();
            note = dataPackage.getNote();
        }
        titleEdit.setText(title);
        noteEdit.setText(note);
        titleEdit.requestFocus();
        titleLayout.setHintAnimationEnabled(true);
        noteLayout.setHintAnimationEnabled(true);
        titleLayout.setOnClickListener((v) -> {
            focusTitleField(v);
        });
        noteLayout.setOnClickListener((v) -> {
            focusNoteField(v);
        });
        titleEdit.setOnFocusChangeListener((v,hasFocus)->{
            onTitleFocusChanged(v,hasFocus);
        });
        noteEdit.setOnFocusChangeListener((v,hasFocus)->{
            onNoteFocusChanged(v,hasFocus);
        });
        return rootView;
    }

    /**
     * Compares the fields with this fragment's own copy from the arguments, not with the object
     * passed in. If either field differs, both are written; for example, a changed title with an
     * unchanged note still copies the note text. The type check also reads the own copy, but sets
     * type 0 on the passed object.
     */
    @Override
    public void onDataChanged(MindMapNodeData dataPackage) {
        if (!(titleEdit.getText().toString()
                .equals(this.dataPackage.getTitle())) ||
                !(noteEdit.getText().toString()
                        .equals
                                (this.dataPackage.getNote()))) {
            dataPackage.setTitle(titleEdit.getText().toString());
            dataPackage.setNote(noteEdit.getText().toString());

        }
        if (this.dataPackage.getType() != 0) {
            dataPackage.setType(0);
        }

    }

    public void setFocusListener(TextFocusListener listener) {
        this.focusListener = listener;
    }

    // Keeps the edited title and note across recreation
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("savedTitle",
                titleEdit.getText().toString());
        outState.putString("savedNote",
                noteEdit.getText().toString());
        super.onSaveInstanceState(outState);
    }

    public interface TextFocusListener {

        void onTextFieldFocused();
    }
}
