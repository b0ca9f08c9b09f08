/*
 * Hosts one mind map for editing by wiring a MapView, a floating toolbar, a reveal animation and a
 * cut/paste bar to a single MindMapController. User input arrives as int codes from the map view,
 * the toolbar and the cut/paste bar, and each code becomes a controller call. The controller
 * reports back through numeric states, which enable the undo and redo items and dim buttons.
 * Editing a node runs a reveal animation, opens EditActivity and returns through onActivityResult.
 * Leaving the screen for good saves a new thumbnail to the map record.
 */
package com.belriria.dachr.mindmap;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The map screen, opened with the map in the "mmWrapper" extra. The controller lives in a retained
 * MindMapFragment, so the map, its selection and its history outlive a rotation.
 */
public class MapSurfaceActivity extends AppCompatActivity implements FabToolbarFragment.OnToolbarActionListener {
    private MapInfo mapInfo;
    private MindMapController controller;
    private MapView mapView;
    private FabToolbarFragment fabToolbar;
    private CircularBubbleRevealerFragment revealer;
    private CutPasteBar cutPasteBar;
    private MenuItem undoItem;
    private MenuItem redoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_surface);
        // getExtras() is null when the intent has no extras, so this screen must be started with
        // mmWrapper set.
        mapInfo = getIntent().getExtras().getParcelable("mmWrapper");

        Toolbar toolbar = findViewById(R.id.map_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mapInfo.getName());

        FragmentManager fm = getSupportFragmentManager();
        fabToolbar = (FabToolbarFragment) fm.findFragmentById(R.id.fab_toolbar_fragment);
        revealer = (CircularBubbleRevealerFragment) fm.findFragmentById(R.id.reveal_fragment);
        // After a rotation the retained fragment is found here and its controller is reused; only
        // a first start builds a new controller.
        MindMapFragment mapFragment = (MindMapFragment) fm.findFragmentByTag("mindMap");
        if (mapFragment == null) {
            mapFragment = new MindMapFragment();
            mapFragment.setController(new MindMapController(ImageFileManager.getInstance(this), mapInfo,
                    MapApplication.getMapStore(this), new AnimationLoop(), new Theme.DefaultTheme(this)));
            fm.beginTransaction().add(mapFragment, "mindMap").commit();
        }
        controller = mapFragment.getController();
        // Registered again on every creation, so state changes reach this activity's views and not
        // those of a destroyed instance.
        controller.setStateListener(this::onMindMapStateChange);

        ViewGroup container = findViewById(R.id.map_container);
        mapView = new MapView(this, controller, controller.getAnimationLoop());
        mapView.setActionListener(this::onMapAction);
        mapView.setOnLongClickListener(this::onNodeLongClick);
        // Index 0 puts the map below the cut/paste bar added next, so the bar draws on top of the
        // map.
        container.addView(mapView, 0);
        cutPasteBar = new CutPasteBar(this);
        cutPasteBar.setOnButtonPressedListener(this::onCutPasteAction);
        container.addView(cutPasteBar);
        // Reopens the toolbar when a node stayed selected across recreation.
        if (controller.getSelected() != null) fabToolbar.expand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        undoItem = menu.findItem(R.id.action_undo);
        redoItem = menu.findItem(R.id.action_redo);
        // Called only after undoItem and redoItem are set, because onMindMapStateChange writes to
        // them.
        controller.updateStates();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_undo) controller.undo();
        else if (item.getItemId() == R.id.action_redo) controller.redo();
        else return super.onOptionsItemSelected(item);
        // An undone add or a redone remove can take the selected node off the map.
        if (controller.getSelected() == null) fabToolbar.collapse();
        return true;
    }

    private void onMindMapStateChange(int state) {
        switch (state) {
            // Each pair shares one item: 3 enables undo and 0 disables it, and likewise 2 enables
            // redo and 1 disables it.
            case 0: case 3: undoItem.setEnabled(state == 3); break;
            case 1: case 2: redoItem.setEnabled(state == 2); break;
            // 7 and 8 dim the up and down buttons, and 9 and 10 undim them. 11 offers paste, and
            // nothing in this switch withdraws it.
            case 7: case 9: fabToolbar.setUpButtonDimmed(state == 7); break;
            case 8: case 10: fabToolbar.setDownButtonDimmed(state == 8); break;
            case 11: cutPasteBar.setPasteAvailable(true); break;
        }
    }

    // MapView codes: 2 tap on empty space, 3 double tap on a node, 4 scroll start, 5 tap on a node.
    private void onMapAction(int action) {
        switch (action) {
            case 2: controller.deselect(); fabToolbar.collapse(); break;
            // A double tap takes the same path as the toolbar's edit action.
            case 3: onToolbarAction(0); break;
            case 4: cutPasteBar.fadeOut(); break;
            case 5: fabToolbar.expand(); break;
        }
    }

    private void onNodeLongClick(Rect nodeRect) {
        fabToolbar.expand();
        // The root cannot be cut, so the cut button is turned off while the root is selected.
        cutPasteBar.setCutAvailable(controller.getSelected() != controller.getRoot());
        // Passes the map view's full area and the pressed node's rectangle to place the bar.
        cutPasteBar.showNear(new Rect(0, 0, mapView.getWidth(), mapView.getHeight()), nodeRect);
    }

    // CutPasteBar codes: 0 copy, 1 cut, 2 paste.
    private void onCutPasteAction(int action) {
        if (action == 0) {
            controller.markSelection();
            // A static field, so the copied node can still be reached from other screens after
            // this one closes.
            MainActivity.clipboardMap = (MindMapNode) controller.getSelected();
        } else if (action == 1) {
            controller.deleteMarked();
            fabToolbar.collapse();
        } else {
            controller.pasteMarked();
        }
    }

    /**
     * Code 0 edits the selected node: the bubble grows from the node in its colour, then
     * EditActivity opens; every other code is the controller's own action.
     */
    @Override
    public void onToolbarAction(int actionCode) {
        if (actionCode != 0) {
            controller.dispatchAction(actionCode, null);
            return;
        }
        controller.focusSelected();
        MindMapNode node = (MindMapNode) controller.getFocused();
        int[] center = mapView.toScreenCoords(node);
        // The edit opens only when the reveal completes; a listener called with false leaves the
        // map as it is.
        revealer.setOnAnimationFinishedListener(revealed -> { if (revealed) startEdit(node); });
        revealer.reveal(center[0], center[1], node.getFillColor(), 0, this);
    }

    private void startEdit(MindMapNode node) {
        Intent intent = new Intent(this, EditActivity.class);
        // The extras carry the node's fields, whether it has children, and the map.
        // onActivityResult does not check request code 0.
        intent.putExtra("keyDataPackage", MindMapNodeData.fromNode(node));
        intent.putExtra("hasChildren", node.hasChildren());
        intent.putExtra("keyMindMapWrapper", mapInfo);
        startActivityForResult(intent, 0);
        ActivityTransitions.fadeIn(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed edit is applied, as controller action 0 with the returned intent; a
        // cancelled edit still shrinks the bubble below.
        if (resultCode == RESULT_OK) controller.dispatchAction(0, data);
        // Posted, so that a screen recreated meanwhile is laid out before the bubble shrinks.
        mapView.post(() -> {
            int[] center = mapView.toScreenCoords((MindMapNode) controller.getFocused());
            revealer.postHide(center[0], center[1], -1, 0, this);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause that does not end the activity, such as a rotation or a switch to another app,
        // keeps the old thumbnail.
        if (!isFinishing()) return;
        // Leaving the map: its picture becomes the tile of the home list.
        try {
            // The old thumbnail file is removed before the new one is made and its path is saved
            // to the map record.
            FileUtils.deleteFile(mapInfo.getThumbnailPath());
            mapInfo.setThumbnailPath(NodeImageHelper.getThumbnailFile(controller, this).getPath());
            controller.getStorage().updateMap(mapInfo);
        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loop belongs to the controller in the retained fragment, so without this call it
        // would keep a callback to a discarded view.
        controller.getAnimationLoop().removeCallback(mapView);
    }
}
