/*
 * Edits one mind-map node on a screen that swaps between a text editor fragment (type 0) and an
 * image fragment (type 1) in the same container, driven by a bottom toolbar fragment. The node
 * arrives as a parcel in the launch intent and is edited in place in nodeData. The fragment
 * currently shown is the dataChangedListener, and it must write its edits back before the node is
 * switched or returned. Images come from the gallery (request 0) or the camera (request 1), and
 * both each newly loaded image and the node's original image are tracked through tokens in the map
 * store. Accepting returns the node in the result intent, while Back or Up returns a cancelled
 * result.
 */
package com.belriria.dachr.mindmap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class EditActivity extends AppCompatActivity {


    public MindMapNodeData getNodeData() {
        return nodeData;
    }

    MapInfo mindMapWrapper;
    MindMapNodeData nodeData;
    /**
     * Node as first passed in the intent; onCreate re-reads it from the intent even after
     * recreation, so it always holds the image paths from before any edit.
     */
    MindMapNodeData initialNodeData;
    BottomToolbarFragment bottomMenuFragment;
    boolean recursiveType = false;
    boolean hasChildren=false;
    NodeEditTextFragment textFragment;
    ImageFragment imageFragment;
    /**
     * 0 for text, 1 for image; kept in saved state so recreation brings back the fragment that was
     * shown last.
     */
    int currentType;
    private Toolbar toolbar;
    OnDataChangedListener dataChangedListener;
    /**
     * Target file for the camera capture; its path is kept in saved state because the activity may
     * be recreated while the camera app is open.
     */
    File cameraFile;
    /**
     * Colour taken from the latest image's palette, or Color.TRANSPARENT (0) after a delete;
     * acceptEdits sends it only when it is non-zero.
     */
    int revealColor;
    ImageFileManager fileManager;
    MindMapStore mapStore;
    /**
     * -1 means no token; the image tokens come from registering a newly loaded image, and the
     * original tokens from registering the image the node had on entry.
     */
    long imageToken = -1;
    long thumbnailToken = -1;
    long originalImageToken = -1;
    long originalThumbnailToken = -1;

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLauncher.setActive(this, true);
    }

    public interface OnDataChangedListener {
        public void onDataChanged(MindMapNodeData data);
    }

    /**
     * Request code 0 routes the picked URI to handleImageResult through onActivityResult; when no
     * app handles ACTION_PICK a toast is shown instead.
     */
    private void pickImage() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setType("image/*");
        if (galleryIntent.resolveActivity(getPackageManager()) != null) {
            ActivityLauncher.launch(this, galleryIntent, 0);
        } else {
            Toast.makeText(this, getString(R.string.toast_no_gallery_app), Toast.LENGTH_SHORT).show();
        }
    }

    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The temp file is requested before the capability checks; if it comes back null, the
        // camera is not launched and no message is shown.
        cameraFile = fileManager.tempImageFile(this);
        if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // use the camera
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                if (cameraFile != null) {
                    // The camera app cannot write to a private file path directly, so it is given
                    // a content URI from the FileProvider under this authority, which has to match
                    // the provider declared for the app.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.belriria.dachr.mindmap.fileprovider", cameraFile));
                    ActivityLauncher.launch(this, cameraIntent, 1);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.toast_no_camera_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.toast_no_camera), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs for request code 1 and reads the image back from cameraFile as a file URI, so
     * cameraFile must still point at the capture target, which is why onCreate restores it. Temp
     * images are cleared only after the load, and the new image is registered with saveImageTokens
     * before reattachOriginalImages runs.
     */
    private void handleCameraResult() {
        try {
            NodeImageHelper.ImageResult result = new NodeImageHelper.ImageResult();
            NodeImageHelper.loadNodeImage(nodeData, Uri.fromFile(cameraFile), this, result);

            fileManager.clearTempImages(this);
            Bitmap image=result.getImage();
            if(image!=null) {
                imageFragment.displayBitmap(image);
            }
            if(result.getThumbnail()!=null){
                applyPalette(result.getThumbnail());
            }
            saveImageTokens();
            reattachOriginalImages();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs for request code 0 with the URI the picker returned. A SecurityException while reading
     * that URI shows a permission toast and leaves the node unchanged, while an IOException is
     * only printed.
     */
    private void handleImageResult(Intent intent) {
        try {
            NodeImageHelper.ImageResult result = new NodeImageHelper.ImageResult();
            try {
                NodeImageHelper.loadNodeImage(nodeData, intent.getData(), this, result);
                imageFragment.displayBitmap(result.getImage());
                saveImageTokens();
                reattachOriginalImages();
                if(result.getThumbnail()!=null) {
                    applyPalette(result.getThumbnail());
                }

            } catch (SecurityException e) {
                Toast.makeText(this, getResources().getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whichever fragment is registered to copy its pending edits into nodeData; relies on
     * restoreFragment having set a listener first.
     */
    private void notifyDataChanged() {
        dataChangedListener.onDataChanged(nodeData);
    }

    /**
     * Reuses the toolbar fragment that the FragmentManager restored after recreation, found by
     * tag, so a second copy is not added over it.
     */
    private void addBottomMenu(FragmentManager fm, int type) {
        if (fm.findFragmentByTag("bottomMenuFragment") == null) {
            bottomMenuFragment = BottomToolbarFragment.newInstance(hasChildren);
            fm.beginTransaction().add(R.id.bottom_menu_fragment_container, bottomMenuFragment, "bottomMenuFragment").commit();
        } else {
            bottomMenuFragment = (BottomToolbarFragment) fm.findFragmentByTag("bottomMenuFragment");
        }
    }

    private void setDataChangedListener(OnDataChangedListener listener) {
        this.dataChangedListener = listener;
    }

    /**
     * The fragment is built from the current nodeData and registered as listener before the
     * commit, so notifyDataChanged pulls its edits back.
     */
    private void addImageFragment(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        imageFragment = ImageFragment.newInstance(nodeData);
        bindImageFragment();
        setDataChangedListener(imageFragment);
        ft.add(R.id.fragment_content_layout, imageFragment, "imageFragment");
        ft.commit();
        imageFragment.setFileRequestListener(new ImageFragment.FileRequestListener() {

            @Override
            public void onFileRequested() {
                pickImage();
            }
        });
    }

    private void addTextFragment(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        textFragment = NodeEditTextFragment.newInstance(nodeData);
        bindTextFragment();
        setDataChangedListener(textFragment);
        ft.add(R.id.fragment_content_layout, textFragment, "textFragment");
        ft.commit();
    }

    private void bindTextFragment() {
        // Focusing the text field closes the bottom toolbar's open menu.
        textFragment.setFocusListener(() -> collapseColorPanel());
    }

    private void bindImageFragment() {
        imageFragment.setFileRequestListener(() -> {
            pickImage();
        });
        // Deleting the image inside the fragment clears the node's paths through clearImagePaths.
        imageFragment.setImageDeleteListener(() -> {
            clearImagePaths();
        });
    }

    /**
     * After recreation the FragmentManager brings the fragment back by its tag, but this activity
     * instance is new, so the found fragment is reassigned and its listeners are rebound here; a
     * fresh fragment is added only when no fragment with that tag exists.
     */
    private void restoreFragment(int type, FragmentManager fm) {
        if (type == 0) {
            if (fm.findFragmentByTag("textFragment") != null) {
                textFragment = (NodeEditTextFragment) fm.findFragmentByTag("textFragment");
                setDataChangedListener(textFragment);
                bindTextFragment();
            } else {
                addTextFragment(fm);
            }
        } else {
            if (fm.findFragmentByTag("imageFragment") != null) {
                imageFragment = (ImageFragment) fm.findFragmentByTag("imageFragment");
                setDataChangedListener(imageFragment);
                bindImageFragment();
            } else {
                addImageFragment(fm);
            }
        }
    }

    /**
     * The current fragment flushes its edits into nodeData first, so the new fragment is built
     * from the latest text or image. Choosing the type already shown commits nothing and leaves
     * the fragment in place, though currentType is still assigned. Example: going from text (0) to
     * image (1) replaces the text fragment with a new one tagged imageFragment.
     */
    private void switchType(int type) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
        dataChangedListener.onDataChanged(nodeData);
        if (type == 1 && currentType != 1) {
            imageFragment = ImageFragment.newInstance(nodeData);
            setDataChangedListener(imageFragment);
            bindImageFragment();
            ft.replace(R.id.fragment_content_layout, imageFragment, "imageFragment");
            ft.commit();
        } else if (type == 0 && currentType != 0) {
            textFragment = NodeEditTextFragment.newInstance(nodeData);
            setDataChangedListener(textFragment);
            bindTextFragment();
            ft.replace(R.id.fragment_content_layout, textFragment, "textFragment");
            ft.commit();
        }
        currentType = type;
    }

    /**
     * Choices apply only when type is 1: 0 deletes the image and clears revealColor, 1 shares the
     * image file, 2 opens the camera, 3 opens the gallery; other values and text-type calls do
     * nothing.
     */
    private void handleImageSourceChoice(int type, int choice) {
        if (type == 1)
            switch (choice) {
                case 0:
                    imageFragment.deleteImage();
                    revealColor = Color.TRANSPARENT;
                    break;
                case 1:
                    // An empty path is the no-image value, so there is nothing to share.
                    if (!nodeData.getImagePath().equals("")) {
                        ShareHelper.shareImage(new File(nodeData.getImagePath()), this);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.toast_no_image), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    launchCamera();
                    break;
                case 3:
                    pickImage();
                    break;
                default:
                    break;
            }

    }

    /**
     * Listeners are set on each creation, including when addBottomMenu found a restored toolbar
     * fragment, so its callbacks reach this activity instance.
     */
    private void setupFragments(FragmentManager fm, int type) {
        addBottomMenu(fm, type);
        bottomMenuFragment.setTypeListener(newType -> switchType(newType));
        bottomMenuFragment.setActionListener((nodeType, choice) -> handleImageSourceChoice(nodeType, choice));
        bottomMenuFragment.setMenuListener(()->clearCurrentFocus());
        bottomMenuFragment.setColorListener(colorIndex -> setNodeColor(colorIndex));
        // The checkbox state is held in recursiveType here, so it survives recreation through
        // saved state and is sent back with the result.
        bottomMenuFragment.setRecursiveState(new BottomToolbarFragment.RecursiveColorState() {

            @Override
            public void setChecked(boolean checked) {
                recursiveType = checked;
            }

            @Override
            public boolean isChecked() {
                return recursiveType;
            }
        });
    }

    private void setNodeColor(int colorIndex) {
        nodeData.setColor(colorIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileManager = ImageFileManager.getInstance(this);
        setContentView(R.layout.edit_node_activity_layout);
        // Requires the launching intent to carry extras, since every read below goes through
        // getExtras().
        hasChildren = getIntent().getExtras().getBoolean("hasChildren");

        // A recreated activity takes the edited node and the camera file from saved state, so
        // edits in progress survive; a fresh start takes the node from the intent.
        if (savedInstanceState != null) {
            nodeData = savedInstanceState.getParcelable("keyDataPackage");
            if (savedInstanceState.getString("keyCameraFile") != null) {
                cameraFile = new File(savedInstanceState.getString("keyCameraFile"));
            }
        } else {
            nodeData = getIntent().getExtras().getParcelable("keyDataPackage");
        }
        initialNodeData = getIntent().getExtras().getParcelable("keyDataPackage");
        mindMapWrapper = getIntent().getExtras().getParcelable("keyMindMapWrapper");
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the type shown last wins over the node's stored type, because the user
        // may have switched it without the node's type being saved yet.
        int type = savedInstanceState != null ? savedInstanceState.getInt("keyCurrentType") : nodeData.getType();
        if (savedInstanceState != null) {
            recursiveType = savedInstanceState.getBoolean("recursiveType");
            imageToken=savedInstanceState.getLong("imageToken");
            thumbnailToken=savedInstanceState.getLong("thumbnailToken");
            originalImageToken=savedInstanceState.getLong("originalImageToken");
            originalThumbnailToken=savedInstanceState.getLong("originalThumbnailToken");
        }

        currentType = type;
        restoreFragment(currentType, fm);
        setupFragments(fm, currentType);
        toolbar = findViewById(R.id.edit_menu_toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.menu_edit_title));
        }
        mapStore = MapApplication.getMapStore(this);
    }

    private void applyPalette(Bitmap bitmap) {
        // Palette generates asynchronously, so revealColor changes some time after the image
        // loads; accepting before then sends the previous value.
        Palette.from(bitmap).generate(palette -> applyPaletteSwatch(palette));
    }

    private void applyPaletteSwatch(Palette palette) {
        revealColor = ColorUtils.dominantColor(palette);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_bar_edit, menu);
        return true;
    }

    private void collapseColorPanel() {
        if (bottomMenuFragment.isMenuOpen()) {
            bottomMenuFragment.closeMenu();
        }
    }

    private void clearCurrentFocus() {
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        KeyboardUtils.hideKeyboard(this);
    }

    /**
     * Undoes the store entries made for the original image, if both tokens were recorded; the
     * tokens of a newly loaded image are left as they are.
     */
    private void cancelEdits() {
        reattachOriginalImages();
    }

    /**
     * The result code stays RESULT_CANCELED unless nodeData reports edits or the apply-to-children
     * box is set, and in either case resetByType runs before the node is packed. The listener
     * flush comes first, so text typed but not yet written back counts toward isDirty.
     * releaseImageTokens then removes the entries for the newly loaded image.
     */
    private void acceptEdits() {
        Intent intent = new Intent();
        int code = Activity.RESULT_CANCELED;
        intent.putExtra("recursiveType", false);
        notifyDataChanged();
        releaseImageTokens();
        if (nodeData.isDirty() || recursiveType) {
            nodeData.resetByType();
            intent.putExtra("keyDataPackage", nodeData);
            code = Activity.RESULT_OK;
        }

        // recursiveType and any non-zero revealColor are sent even when the code is cancelled.
        intent.putExtra("recursiveType", recursiveType);
        if (revealColor != 0) {
            intent.putExtra("keyRevealColor", revealColor);
        }
        setResult(code, intent);
        finish();
        ActivityTransitions.fadeIn(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up cancels like Back does: the result is cancelled and the original image's entries
            // are undone before finishing.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED, null);
                cancelEdits();
                finish();
                ActivityTransitions.fadeIn(this);
                return true;
            case R.id.action_accept:
                acceptEdits();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        cancelEdits();
        super.onBackPressed();
        ActivityTransitions.fadeIn(this);
    }

    private void clearImagePaths() {
        // saveOriginalTokens records nothing while its tokens are unset: the map's edit command
        // queues the replaced image itself and takes it off the queue on undo. The empty string is
        // the "no image" value tested elsewhere.
        saveOriginalTokens();
        nodeData.setImagePath("");
        nodeData.setThumbnailPath("");
    }

    private void saveOriginalTokens(){
        if(originalThumbnailToken!=-1 && originalImageToken!=-1&&!initialNodeData.getImagePath().equals("") && !initialNodeData.getThumbnailPath().equals("")) {
            // Both inserts share one beginWrite/commit pair, so the two original tokens are
            // recorded together.
            mapStore.beginWrite();
            originalImageToken = mapStore.insertDeleteImage(initialNodeData.getImagePath());
            originalThumbnailToken = mapStore.insertDeleteImage(initialNodeData.getThumbnailPath());
            mapStore.commit();
        }
    }

    private void reattachOriginalImages(){
        // Both original-image entries are removed by token in one write, and only when both tokens
        // were recorded.
        if(originalImageToken!=-1 && originalThumbnailToken!=-1){
            mapStore.beginWrite();
            mapStore.deleteDeleteImage(originalImageToken);
            mapStore.deleteDeleteImage(originalThumbnailToken);
            mapStore.commit();
        }
    }

    private void saveImageTokens(){
            // Runs after each successful image load; the tokens it keeps are the ones
            // releaseImageTokens removes on accept, and they survive recreation through saved
            // state.
            mapStore.beginWrite();
            imageToken=mapStore.insertDeleteImage(nodeData.getImagePath());
            thumbnailToken = mapStore.insertDeleteImage(nodeData.getThumbnailPath());
            mapStore.commit();
    }

    private void releaseImageTokens(){
        if(imageToken!=-1 && thumbnailToken!=-1) {
            mapStore.beginWrite();
            mapStore.deleteDeleteImage(imageToken);
            mapStore.deleteDeleteImage(thumbnailToken);
            mapStore.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Non-OK results, such as a cancelled picker or camera, are ignored and leave the node
        // unchanged; request codes 0 and 1 match pickImage and launchCamera.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                handleImageResult(intent);
            } else if (requestCode == 1) {
                handleCameraResult();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate; cameraFile is written only when set, and onCreate
        // checks for the missing key.
        outState.putInt("keyCurrentType", currentType);
        outState.putParcelable("keyDataPackage", nodeData);
        outState.putBoolean("recursiveType", recursiveType);
        outState.putLong("imageToken",imageToken);
        outState.putLong("thumbnailToken",thumbnailToken);
        outState.putLong("originalImageToken",originalImageToken);
        outState.putLong("originalThumbnailToken",originalThumbnailToken);
        if (cameraFile != null) {
            outState.putString("keyCameraFile", cameraFile.getPath());
        }
        super.onSaveInstanceState(outState);
    }
}
