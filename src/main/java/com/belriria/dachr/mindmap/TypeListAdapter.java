package com.belriria.dachr.mindmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Builds single-choice rows for an ItemListLayout. createHolder inflates a layout with or without
 * an icon, fills in the label and icon, and applies horizontal padding by menu style. A row's
 * checked state is its view's selected flag. The adapter remembers the one selected holder, so
 * bindItem and selectItem first uncheck the previous row before checking the new one.
 */
public class TypeListAdapter extends ItemListLayout<TypeListAdapter.TypeViewHolder, TypeItem> {

    /**
     * Through bindItem and selectItem at most one holder is checked at a time.
     */
    private TypeViewHolder selected;
    private Resources resources;
    private int menuStyle;

    public TypeListAdapter(Context context, int menuStyle) {
        super(context);
        this.menuStyle = menuStyle;
        this.resources = getResources();
    }

    @Override
    TypeViewHolder createHolder(LayoutInflater inflater, ViewGroup parent, TypeItem item) {
        boolean imageVisible = item.hasIcon();
        View view = inflater.inflate(itemLayout(imageVisible), parent, false);
        TypeViewHolder holder = new TypeViewHolder(view);
        holder.setLabel(item.getLabel());
        if (imageVisible)
            holder.setIcon(item.getIcon());

        applyPadding(holder, item.hasIcon(), menuStyle);
        return holder;
    }

    @Override
    protected void bindItem(TypeViewHolder holder, TypeItem item) {
        if (selected != null)
            selected.setChecked(false);
        // toggle keeps re-selection working: if holder is already the selected one, it is
        // unchecked above and toggled back to checked here.
        holder.toggle();
        selected = holder;
        notifyActionFinished();
    }

    public ItemListLayout selectItem(int itemId) {
        TypeViewHolder holder = findHolderByItemId(itemId);
        if (selected != null)
            selected.setChecked(false);
        holder.setChecked(true);
        selected = holder;
        return this;
    }

    private void applyPadding(TypeViewHolder holder, boolean hasIcon, int style) {
        // Style 0 uses popup padding, 1 uses sheet padding and any other value uses dialog
        // padding. getDimension returns float pixels, which the cast truncates.
        int padding = (int) (style == 0
                ? resources.getDimension(R.dimen.menu_view_popup_padding)
                : style == 1
                ? resources.getDimension(R.dimen.menu_view_sheet_padding)
                : resources.getDimension(R.dimen.menu_view_dialog_padding));

        applyIndent(holder, padding, hasIcon);
    }

    private void applyIndent(TypeViewHolder holder, int indent, boolean hasIcon) {
        // The icon gets start padding only; the label gets the same padding on both sides.
        if (hasIcon) setHorizontalPadding(holder.getIcon(), indent, 0);
        setHorizontalPadding(holder.getLabel(), indent, indent);
    }

    private void setHorizontalPadding(View view, int start, int end) {
        // Top and bottom padding are kept as they are; only start and end change.
        view.setPadding(start, view.getPaddingTop(), end, view.getPaddingBottom());
    }

    private int itemLayout(boolean imageVisible) {
        return imageVisible
                ? R.layout.tabletcompat_menu_item
                : R.layout.tabletcompat_menu_item_no_icon;
    }

    public static class TypeViewHolder extends ItemListLayout.ItemHolder implements Checkable {

        private TextView label;
        private ImageView icon;

        public TypeViewHolder(View view) {
            super(view);
            this.label = view.findViewById(R.id.type_list_text);
            this.icon = view.findViewById(R.id.type_list_image);
        }

        public void setIcon(Drawable drawable) {
            icon.setImageDrawable(drawable);
        }

        public void setLabel(String str) {
            label.setText(str);
        }

        public TextView getLabel() {
            return label;
        }

        public ImageView getIcon() {
            return icon;
        }

        @Override
        public boolean isChecked() {
            return getItemView().isSelected();
        }

        @Override
        public void setChecked(boolean checked) {
            getItemView().setSelected(checked);
        }

        @Override
        public void toggle() {
            getItemView().setSelected(!getItemView().isSelected());
        }
    }
}
