/*
 * Shows the node-editing toolbar with three buttons, each opening a menu: type (0), content (1)
 * and color (CONTENT_COLOR). On phones each menu is shown in a child BottomSheetFragment, added
 * once and then found by tag, and currentMenu tracks which menu is open so that a second tap
 * closes it. On tablets each menu is shown in a popup anchored to its button, and any global
 * layout of the toolbar dismisses that popup. Choices made in the menus go out through the five
 * listener interfaces. currentMenu and currentType survive recreation through the saved-instance
 * Bundle.
 */
package com.belriria.dachr.mindmap;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class BottomToolbarFragment extends Fragment {

    private static final int NO_MENU = -1;
    /**
     * Holds 0, 1, CONTENT_COLOR or NO_MENU. Only the phone path of selectMenu and the restore path
     * write a menu value here, and the sheet's hidden state resets it.
     */
    int currentMenu = NO_MENU;
    int currentType;
    MindMapNodeData nodeData;
    private boolean recursiveColorEnabled = false;
    ColorPalette palette;
    BottomSheetFragment bottomSheet;
    ImageButton typeButton;
    ImageButton colorPickerButton;
    ImageButton contentButton;
    ToolbarColorListener colorListener;
    ToolbarActionListener actionListener;
    ToolbarTypeListener typeListener;
    ToolbarMenuListener menuListener;
    RecursiveColorState recursiveState;
    boolean isTablet;
    PopupWindow popupWindow;
    View rootView;
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Every image-menu pick is reported with a first argument of 1 and the clicked position as the
     * choice.
     */
    private void notifyActionPicked(int position) {
        if (actionListener != null) {
            actionListener.onActionPicked(1, position);
        }
    }

    /**
     * Requires image_node_settings_array to have at least four entries. Item ids 0 to 3 pair with
     * titles 0 to 3 in the order they are added.
     */
    private TypeListAdapter createImageMenu(Resources res) {
        String[] imageMenuTitles = res.getStringArray(R.array.image_node_settings_array);
        TypeItem deleteImageItem = new TypeItem(0, res.getDrawable(R.drawable.ic_delete_black_24dp),
                imageMenuTitles[0]);
        TypeItem shareImageItem = new TypeItem(1, res.getDrawable(R.drawable.ic_share_black_24dp),
                imageMenuTitles[1]);
        TypeItem cameraImageItem = new TypeItem(2, res.getDrawable(R.drawable.baseline_photo_camera_black_24),
                imageMenuTitles[2]);
        TypeItem galleryImageItem = new TypeItem(3, res.getDrawable(R.drawable.baseline_photo_library_black_24),
                imageMenuTitles[3]);
        TypeListAdapter adp = (TypeListAdapter) new TypeListAdapter(getActivity(), getMenuOrientation())
                .addItem(deleteImageItem)
                .addItem(shareImageItem)
                .addItem(cameraImageItem)
                .addItem(galleryImageItem).populate();
        adp.setOnItemClickedListener(this::notifyActionPicked);
        return adp;
    }

    /**
     * Preselects currentType, so the list highlights the type that is active now.
     */
    private TypeListAdapter createTypeMenu(Resources res) {
        TypeItem textTypeItem = new TypeItem(0, res.getDrawable(R.drawable.ic_node_text_icon_24dp), res.getString(R.string.text_node));
        TypeItem imageTypeItem = new TypeItem(1, res.getDrawable(R.drawable.ic_image_node_icon_24dp), res.getString(R.string.image_node));
        TypeListAdapter adp = (TypeListAdapter) new TypeListAdapter(getActivity(), getMenuOrientation()).addItem(textTypeItem)
                .addItem(imageTypeItem).populate();
        adp.selectItem(currentType);
        adp.setOnItemClickedListener(this::onTypeSelected);
        return adp;
    }

    /**
     * The listener is told before currentType changes. The menu stays open; only the content and
     * color buttons are re-enabled to match the new type.
     */
    private void onTypeSelected(int type) {
        if (typeListener != null) {
            typeListener.onTypeChanged(type);
            if (type == 1 && isTablet) {
                KeyboardUtils.hideKeyboard(getActivity());
            }
        }
        currentType = type;
        updateContentButton(type);
        updateColorButton(type);
    }

    /**
     * Type 0 enables the color button and disables the content button, and any other type does the
     * reverse, so exactly one of the two is active.
     */
    private void updateContentButton(int type) {
        setButtonActive(contentButton, type != 0);
    }

    private void updateColorButton(int type) {
        setButtonActive(colorPickerButton, type == 0);
    }

    /**
     * On phones, tapping the open menu's button again closes it. On tablets currentMenu is never
     * set here, so each tap opens a fresh popup.
     */
    private void selectMenu(int menu) {
        if (menu != currentMenu) {
            showMenuContent(menu);
            if (!isTablet) {
                onSheetShown();
                setCurrentMenu(menu);
            }
        } else if (!isTablet) {
            closeMenu();
        }
    }

    /**
     * Only valid on phones: bottomSheet is assigned only when not a tablet.
     */
    public void closeMenu() {
        bottomSheet.collapseSheet();
        clearMenuSelection();
    }

    private void onTypeClicked(View button) {
        selectMenu(0);
    }

    private void onContentClicked(View button) {
        selectMenu(1);
    }

    /**
     * Disabled buttons also go to 0.3 alpha against 0.7 when enabled, so the state can be seen.
     */
    private void setButtonActive(ImageButton button, boolean isActive) {
        float opacity;
        if (isActive) {
            button.setEnabled(true);
            opacity = 0.7f;
        } else {
            button.setEnabled(false);
            opacity = 0.3f;
        }
        button.setAlpha(opacity);
    }

    /**
     * Unknown menu ids return without showing anything. The color picker is created only in the
     * CONTENT_COLOR case, because menuAdapter is null only there.
     */
    private void showMenuContent(int menu) {
        Resources res = getResources();
        TypeListAdapter menuAdapter;
        ImageButton button;
        int displayHeight;
        switch (menu) {
            case 0:
                menuAdapter = createTypeMenu(res);
                button = typeButton;
                displayHeight = (int) res.getDimension(R.dimen.type_selector_height);
                break;
            case 1:
                menuAdapter = createImageMenu(res);
                button = contentButton;
                displayHeight = (int) res.getDimension(R.dimen.image_options_height);
                break;
            case CONTENT_COLOR:
                menuAdapter = null;
                button = colorPickerButton;
                displayHeight = getColorPickerHeight();
                break;
            default:
                return;
        }
        showToolbarItem(button, menuAdapter != null ? menuAdapter :
                createColorPicker(), displayHeight);
    }

    /**
     * The bound requires the content to be both a View and an ActionFinishedNotifier, which the
     * bottom sheet uses to collapse itself.
     */
    private <T extends View & ActionFinishedNotifier> void showToolbarItem(View button, T view, int height) {
        if (isTablet) {
            popupWindow = ViewDialogs.showPopup(getActivity(), view, button, height);
        } else {
            bottomSheet.displayView(view, height);
        }
    }

    /**
     * Exactly one button ends up selected, matching the menu id. The menu listener hears about
     * each open.
     */
    private void setCurrentMenu(int menu) {
        contentButton.setSelected(menu == 1);
        typeButton.setSelected(menu == 0);
        colorPickerButton.setSelected(menu == CONTENT_COLOR);
        currentMenu = menu;
        if (menuListener != null) menuListener.onMenuOpened();
    }

    /**
     * Also resets currentMenu, so the next tap on any button counts as opening a new menu.
     */
    private void clearMenuSelection() {
        typeButton.setSelected(false);
        colorPickerButton.setSelected(false);
        contentButton.setSelected(false);
        currentMenu = NO_MENU;
    }

    public static BottomToolbarFragment newInstance(boolean recursiveColorEnabled) {
        BottomToolbarFragment fragment = new BottomToolbarFragment();
        Bundle args = new Bundle();
        args.putBoolean(TAG_ARG_RECURSIVE_COLOR, recursiveColorEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hiding the sheet, whether by a swipe or by collapseSheet, clears the selection, so
     * currentMenu stays in step with what is on screen.
     */
    private void onSheetStateChanged(int state) {
        if (state == BottomSheetBehavior.STATE_HIDDEN) {
            clearMenuSelection();
        } else if (state == BottomSheetBehavior.STATE_EXPANDED) {
            onSheetShown();
        }
    }

    public void setActionListener(ToolbarActionListener listener) {
        actionListener = listener;
    }

    public void setColorListener(ToolbarColorListener listener) {
        colorListener = listener;
    }

    public void setMenuListener(ToolbarMenuListener listener) {
        menuListener = listener;
    }

    public void setRecursiveState(RecursiveColorState state) {
        recursiveState = state;
    }

    public void setTypeListener(ToolbarTypeListener listener) {
        typeListener = listener;
    }

    /**
     * Reflects only the phone selection state, because only that path records currentMenu.
     */
    public boolean isMenuOpen() {
        return currentMenu != NO_MENU;
    }

    /**
     * A null popupWindow means no popup has been shown yet.
     */
    private void dismissPopup() {
        if (popupWindow == null) return;
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * The taller dimension leaves room for the recursive-color option when it is enabled.
     */
    private int getColorPickerHeight() {
        if (recursiveColorEnabled)
            return (int) getResources().getDimension(R.dimen.color_picker_w_recursive_height);
        return (int) getResources().getDimension(R.dimen.color_picker_height);
    }

    /**
     * Tablet popups lay their items out in a row, and phone sheets stack them.
     */
    private int getMenuOrientation() {
        return isTablet ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    }

    /**
     * Starts with the node's current color selected and with the recursive checkbox state read
     * from recursiveState. A null state counts as unchecked.
     */
    private ColorPickerView createColorPicker() {
        ColorPickerView colorPicker = new ColorPickerView(getContext());
        colorPicker.setOnColorPickedListener(this::onColorSelected);
        colorPicker.setOnRecursiveCheckListener(this::onRecursiveChecked);
        colorPicker.setSelected(nodeData.getColor());
        colorPicker.setRecursiveColorEnabled(recursiveColorEnabled);
        colorPicker.setRecursiveColorChecked(recursiveState != null && recursiveState.isChecked());
        return colorPicker;
    }

    private void onRecursiveChecked(boolean isChecked) {
        if (recursiveState != null) recursiveState.setChecked(isChecked);
    }

    private void onColorSelected(ColorPickerView.ColorItem item) {
        if (colorListener != null) colorListener.onColorPicked(item.getIndex());
    }

    private void onColorClicked(View button) {
        selectMenu(CONTENT_COLOR);
    }

    /**
     * The host activity must be an EditActivity, and the fragment must be built with newInstance
     * so that getArguments is non-null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View toolbarView =
                inflater.inflate(R.layout.bottom_toolbar_layout, container, false);
        rootView = toolbarView;
        isTablet = getResources().getBoolean(R.bool.isTablet);
        nodeData = ((EditActivity) getActivity()).getNodeData();
        palette = MapApplication.getPalette(getContext());
        Bundle arguments = getArguments();
        recursiveColorEnabled = arguments.getBoolean(TAG_ARG_RECURSIVE_COLOR);
        // A restored menu id is reopened later by setupBottomSheet. On first creation the type
        // comes from the node data.
        if (savedInstanceState != null) {
            currentMenu = savedInstanceState.getInt(TAG_KEY_CURRENT_MENU);
            currentType = savedInstanceState.getInt(TAG_KEY_CURRENT_TYPE);
        } else {
            currentType = nodeData.getType();
        }

        typeButton = toolbarView.findViewById(R.id.type_button);
        typeButton.setOnClickListener(this::onTypeClicked);
        typeButton.setSelected(currentMenu == 0);

        colorPickerButton = toolbarView.findViewById(R.id.color_picker_button);
        colorPickerButton.setOnClickListener(this::onColorClicked);
        colorPickerButton.setSelected(currentMenu == CONTENT_COLOR);

        contentButton = toolbarView.findViewById(R.id.content_button);
        contentButton.setOnClickListener(this::onContentClicked);
        contentButton.setSelected(currentMenu == 1);

        updateContentButton(currentType);
        updateColorButton(currentType);
        // The sheet exists only on phones, which is why closeMenu and the sheet calls assume the
        // phone path.
        if (!isTablet) {
            ensureBottomSheet();
            setupBottomSheet();
        }
        registerLayoutListener(toolbarView);
        return toolbarView;
    }

    /**
     * On tablets any layout pass of the toolbar, such as a resize, dismisses the open popup.
     */
    private void registerLayoutListener(View toolbarView) {
        if (!isTablet) return;
        layoutListener = this::dismissPopup;
        toolbarView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Removed before the view is torn down so the observer stops calling dismissPopup afterwards;
     * an open popup is dismissed with the view.
     */
    @Override
    public void onDestroyView() {
        if (layoutListener != null)
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        dismissPopup();
        super.onDestroyView();
    }

    /**
     * Looking the sheet up by tag reuses the instance the FragmentManager restored after
     * recreation instead of adding a second one. The commit is asynchronous, so the sheet's view
     * may not exist yet; displayView queues content until it does.
     */
    private void ensureBottomSheet() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG_BOTTOM_SHEET) == null) {
            bottomSheet = BottomSheetFragment.newInstance(currentType);
            fragmentManager.beginTransaction()
                    .add(R.id.bottom_toolbar_fragment_root,
                            bottomSheet, TAG_BOTTOM_SHEET)
                    .commit();
        } else {
            bottomSheet = (BottomSheetFragment) fragmentManager.findFragmentByTag(TAG_BOTTOM_SHEET);
        }
    }

    /**
     * After recreation, this reopens the menu that was open and marks its button.
     */
    private void setupBottomSheet() {
        bottomSheet.setStateListener(this::onSheetStateChanged);
        if (currentMenu != NO_MENU) {
            showMenuContent(currentMenu);
            setCurrentMenu(currentMenu);
        }
    }

    private void onSheetShown() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(TAG_KEY_CURRENT_MENU, currentMenu);
        outState.putInt(TAG_KEY_CURRENT_TYPE, currentType);
        super.onSaveInstanceState(outState);
    }

    private static final int CONTENT_COLOR = 2;
    private static final String TAG_BOTTOM_SHEET = "tagBottomSheet";
    private static final String TAG_ARG_RECURSIVE_COLOR = "argRecursiveColor";
    private static final String TAG_KEY_CURRENT_MENU = "currentMenu";
    private static final String TAG_KEY_CURRENT_TYPE = "currentType";

    /**
     * Called only from notifyActionPicked, with type 1 and the image-menu position as the choice.
     */
    public interface ToolbarActionListener {
        void onActionPicked(int type, int choice);
    }

    public interface ToolbarColorListener {
        void onColorPicked(int colorIndex);
    }

    public interface ToolbarMenuListener {
        void onMenuOpened();
    }

    public interface RecursiveColorState {
        void setChecked(boolean checked);

        boolean isChecked();
    }

    public interface ToolbarTypeListener {
        void onTypeChanged(int type);
    }
}
