/*
 * Runs one open mind map: its node tree, radial layout, undo history, storage writes, image
 * loading and drawing. Edits arrive as codes through dispatchAction. The handlers wrap each change
 * in a command and perform it on the UndoStack, then push numeric codes to the StateListener and
 * tell the DataInvalidatedListener to redraw. Nodes are linked into items, each root child owns a
 * TreeLayout in trees, and connector lines go into overlays. layout is built in createRoot, and
 * draw, setScale, relayoutNode and reorderTrees read these collections. selected, focused and
 * marked track which nodes the handlers act on.
 */
package com.belriria.dachr.mindmap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.graphics.Palette;

import java.util.Vector;

import static com.belriria.dachr.mindmap.Commands.*;

public class MindMapController
{
    interface LoadListener
    {
        void onLoadFinished(MindMapController controller);
    }

    interface DataInvalidatedListener {
        void onMindMapDataInvalidated();
    }

    interface StateListener {
        void onMindMapStateChange(int state);
    }

    /**
     * Stays null until createRoot runs.
     */
    private MapPart layout;
    private UndoStack history;
    /**
     * Holds the ClippedLine connectors created in attachNode. They are drawn before any node.
     */
    private Vector<MapElement> overlays;
    /**
     * One TreeLayout per child of the root. reorderTrees keeps each one at its root's index.
     */
    private Vector<TreeLayout> trees;
    private MindMapStore storage;
    private BitmapBatchLoader loader;
    private AnimationLoop animationLoop;
    private LoadListener loadListener;
    private DataInvalidatedListener dataListener;
    private StateListener stateListener;
    private MapInfo info;
    /**
     * Fallback monitor for draw when there is no animation loop to share a lock with.
     */
    private Object lock = new Object();
    /**
     * Set to the node most recently linked by attachNode or createRoot. insertChildNode uses it to
     * move focus to the node just added.
     */
    private MindMapNode lastNode;
    private MapElement selected;
    private MapElement focused;
    private MapElement marked;
    private ImageFileManager imageFileManager;
    private Theme theme;
    private MindMapNode root;
    /**
     * Every linked node, the root included, in link order. Hit tests, drawing, scaling and sorting
     * walk this list.
     */
    private Vector<MapElement> items;


    /**
     * The id is set on storage, and the collections are created, before loadMapTree is handed this
     * controller. With an animation loop, updateMap runs here and again in saveMapInfo.
     */
    public MindMapController(
            ImageFileManager imageFileManager,
            MapInfo info,
            MindMapStore storage,
            AnimationLoop animationLoop,
            Theme theme
    )
    {
        this.info = info;
        this.storage = storage;
        this.animationLoop = animationLoop;
        this.theme = theme;
        this.imageFileManager = imageFileManager;
        history = new UndoStack(20);
        loader = new BitmapBatchLoader();
        storage.setCurrentMapId(info.getId());
        items = new Vector<>();
        overlays = new Vector<>();
        trees = new Vector<>();
        storage.loadMapTree(this);
        if (animationLoop != null) {
            animationLoop.start();
            storage.updateMap(info);
        }
        saveMapInfo();
    }

    public MindMapController(ImageFileManager imageFileManager, MapInfo mindMapInfo, MindMapStore mindMapStore, AnimationLoop animationLoop, Theme theme, LoadListener loadListener)
    {
        this(imageFileManager, mindMapInfo, mindMapStore, animationLoop, theme);
        // The listener is assigned only after the main constructor returns. It therefore hears
        // only about loads finished through later loadInBackground calls.
        this.loadListener = loadListener;
    }

    private void notifyDataInvalidated()
    {
        if (dataListener != null) {
            dataListener.onMindMapDataInvalidated();
        }
    }

    /**
     * Expects the selected item to be a MindMapNode. The new child takes the selected node's
     * colour, and after the command runs, focus moves to lastNode.
     */
    private void insertChildNode()
    {
        history.perform(new AddNodeCommand(this, (MindMapNode)getSelected(), ((MindMapNode)getSelected()).getColor()));
        updateStates();
        focused = lastNode;
        dataListener.onMindMapDataInvalidated();
    }

    private void deleteNode()
    {
        // Non-node selections, including none, are ignored.
        if (!(selected instanceof MindMapNode)) return;
        // createRoot sets isRoot on the root, so the root is never deleted here.
        if (((MindMapNode)selected).isRoot) return;

        history.perform(new RemoveNodeCommand(selected, this));
        dataListener.onMindMapDataInvalidated();
        updateStates();
    }

    private void moveSelectedUp()
    {
        // canMoveNode rejects a move past either end of the sibling list, so MoveCommand only sees
        // valid offsets.
        if (!canMoveNode((MindMapNode)selected, -1)) return;
        history.perform(new MoveCommand(selected, this, -1));
        updateStates();
    }

    private void moveSelectedDown()
    {
        if (!canMoveNode((MindMapNode)selected, 1)) return;
        history.perform(new MoveCommand(selected, this, 1));
        updateStates();
    }

    private Object getLock()
    {
        // Draw locks on the loop's own object, so frame drawing and the loop's work do not
        // overlap.
        if (animationLoop != null) return animationLoop.getLock();
        return lock;
    }

    private void notifyLoadFinished()
    {
        if (loadListener != null)
            loadListener.onLoadFinished(this);
    }

    private BitmapNode buildNodeContent(MindMapNodeData data, MindMapNode node)
    {
        BitmapNode renderer = new BitmapNode(data, node);
        // An empty path means no image, so nothing is queued. Otherwise the image is only queued
        // and loads when loader.loadAll runs.
        if (!data.getThumbnailPath().equals("")) {
            loadImageAsync(renderer, data.getThumbnailPath());
        }
        return renderer;
    }

    private MindMapNode attachNode(MindMapNode node, MindMapNode parent, boolean relayout)
    {
        // Links the node into items so that hit tests and draws see it.
        node.link(items, false);
        lastNode = node;
        // Each child of the root gets its own TreeLayout in trees. Deeper nodes join their
        // parent's animator.
        if (parent.getDepth() == 0){
            TreeLayout newTree = new TreeLayout(node);
            newTree.setDirty(true);
            trees.add(newTree);
        } else {
            parent.getAnimator().addNode(node);
            parent.getAnimator().setDirty(true);
        }

        // relayout false skips the layout pass, so callers adding many nodes can lay out once at
        // the end.
        if (relayout) layout.connect(parent, -2);
        // The connector line goes into both extras and overlays, so it is drawn and scaled
        // with the other overlays.
        ClippedLine clip = new ClippedLine(node, parent, theme);
        node.extras.add(clip);
        clip.link(overlays, false);
        return node;
    }

    private MindMapNode createChildNode(MindMapNode parent, MindMapNodeData data)
    {
        MindMapNode node = new MindMapNode(parent, theme);
        node.setRenderer(new NodeView(data, node));
        return node;
    }

    /**
     * Reads the node data from the "keyDataPackage" extra. If the data's type differs from the
     * focused node's, a replace step comes first. "recursiveType" decides whether descendants are
     * recoloured too. The transaction goes to history as one command, while the reveal colour is
     * applied directly afterwards.
     */
    private void handleDataIntent(Intent intent)
    {
        MindMapNodeData data = intent.getExtras().getParcelable("keyDataPackage");
        TransactionCommand transaction = new TransactionCommand(this);

        if (data.getType() != ((MindMapNode)focused).getType())
            addReplaceAction(transaction, data);

        Command command = intent.getExtras().getBoolean("recursiveType")
                ? buildRecursiveAction(intent)
                : buildAction(intent);

        transaction.add(command);
        history.perform(transaction);
        applyRevealColor(intent);
        updateStates();
        dataListener.onMindMapDataInvalidated();
    }

    private void onBitmapLoaded(BitmapNode renderer, Bitmap bitmap, Palette palette)
    {
        // A failed load (null bitmap) leaves the renderer unchanged and triggers no redraw.
        if (bitmap != null) {
            renderer.setIcon(bitmap);
            renderer.setColor(ColorUtils.dominantColor(palette));
            notifyDataInvalidated();
        }
    }

    private void loadImageAsync(BitmapNode renderer, String thumbnailPath)
    {
        loader.addImage((bitmap, palette) -> onBitmapLoaded(renderer, bitmap, palette), thumbnailPath);
    }

    /**
     * Depth-first, parent before its own children. For a node with children B and C, where B has
     * child D, commands are added in the order B, D, C, all with the same colour.
     */
    private void addDescendantActions(CompositeCommand recursive, MindMapNode parent, int color)
    {
        for (int i = 0; i < parent.children.size(); i++) {
            MindMapNode child = (MindMapNode) parent.children.get(i);
            recursive.add(new PropertyCommand(child, color, this));
            addDescendantActions(recursive, child, color);
        }
    }

    private void addReplaceAction(CompositeCommand actions, MindMapNodeData data)
    {
        actions.add(new NodeCommand((MindMapNode)focused, this, data));
        // The relayout runs while the command is being built, before the command itself is
        // performed.
        relayoutNode((MindMapNode)focused);
    }

    private MindMapNode createNodeWithContent(MindMapNode parent, MindMapNodeData data)
    {
        MindMapNode node = new MindMapNode(parent, theme);
        node.setRenderer(buildNodeContent(data, node));
        return node;
    }

    private void applyRevealColor(Intent intent)
    {
        // Bundle.getInt returns 0 for a missing key, so 0 counts as no reveal colour. This also
        // means a colour value of exactly 0 is never applied.
        if (intent.getExtras().getInt("keyRevealColor") == 0) return;
        // Only image-backed renderers take a colour here. Other renderer types are left unchanged.
        if (!(((MindMapNode)focused).getRenderer() instanceof BitmapNode)) return;

        BitmapNode renderer = (BitmapNode)((MindMapNode)focused).getRenderer();
        renderer.setColor(intent.getExtras().getInt("keyRevealColor"));
    }

    private Command buildRecursiveAction(Intent intent)
    {
        MindMapNodeData data = intent.getExtras().getParcelable("keyDataPackage");
        CompositeCommand recursive = new CompositeCommand();
        recursive.add(new ExtendedNodeCommand(this, (MindMapNode)focused, data));
        // The new colour goes to every descendant of the focused node, not only to its direct
        // children.
        addDescendantActions(recursive, (MindMapNode)focused, data.getColor());
        return recursive;
    }

    private void notifyStateFor(MindMapNode node)
    {
        // Codes go out in a fixed order: a depth code, then a type code, then two move codes. The
        // root sends 5 and 14. A depth-1 node sends 4 and other nodes send 6, each followed by 13.
        if (stateListener == null) return;

        if (node.isRoot){
            stateListener.onMindMapStateChange(5);
            stateListener.onMindMapStateChange(14);
        } else {
            stateListener.onMindMapStateChange(node.getDepth() == 1
                    ? 4
                    : 6);
            stateListener.onMindMapStateChange(13);
        }

        // Move codes are worked out for the current selection, not the node passed in.
        updateMoveStates((MindMapNode)selected);
    }

    private Command buildAction(Intent intent)
    {
        MindMapNodeData data = intent.getExtras().getParcelable("keyDataPackage");
        return new ExtendedNodeCommand(this, (MindMapNode)focused, data);
    }

    private void updateMoveStates(MindMapNode node)
    {
        // Up sends 9 if allowed, else 7. Down sends 10 if allowed, else 8. For the first of three
        // siblings that gives 7, then 10.
        stateListener.onMindMapStateChange(canMoveNode(node, -1)
                ? 9
                : 7);
        stateListener.onMindMapStateChange(canMoveNode(node, 1)
                ? 10
                : 8);
    }

    private void applyUpdateIntent(Intent intent)
    {
        MindMapNodeData data = intent.getExtras().getParcelable("keyDataPackage");
        CompositeCommand action = new CompositeCommand();

        if (data.getType() != ((MindMapNode)focused).getType())
            addReplaceAction(action, data);

        // Executed directly rather than through history, so this change gets no undo entry and
        // updateStates is not called.
        action.add(new BranchNodeCommand(this, (MindMapNode)focused, data));
        action.execute();
        applyRevealColor(intent);
        dataListener.onMindMapDataInvalidated();
    }


    public Vector<MapElement> getOverlays() { return overlays; }

    public MapPart getLayout() { return layout; }

    public MindMapNode getRoot() { return root; }

    public Rect layoutBounds(Rect bounds) { return layout.computeBounds(bounds); }

    /**
     * The first item in items whose hit test passes becomes selected and focused. A miss returns
     * null and leaves selection and focus as they were.
     */
    public MapElement findNodeAt(int x, int y)
    {
        for (MapElement item : items) {
            if (item.hitTest(x, y)) {
                selectItem(item);
                focused = item;

                return item;
            }
        }

        return null;
    }

    public MindMapNode findNodeById(int id)
    {
        for (MapElement item : items) {
            // Matches on getTag. The cast assumes every item in items is a MindMapNode.
            if (item.getTag() == id) return (MindMapNode)item;
        }

        return null;
    }

    public MindMapNode insertNode(MindMapNode parent, MindMapNodeData data, int index, boolean relayout)
    {
        if (parent == null) return null;
        // Type 0 gets a plain NodeView. Any other type gets a BitmapNode, which queues its
        // thumbnail if one is set.
        MindMapNode node = data.getType() == 0
                ? createChildNode(parent, data)
                : createNodeWithContent(parent, data);

        data.applyTo(node);
        // index -1 means size - 1: under a parent whose children holds 3 nodes, the new node gets
        // index 2.
        if (index == -1) node.setIndex(parent.children.size() - 1); else node.setIndex(index);
        // The child shares its parent's animator. For a child of the root, attachNode then creates
        // a fresh TreeLayout.
        node.setAnimator(parent.getAnimator());
        if (animationLoop != null) node.attachAnimationLoop(animationLoop);
        return attachNode(node, parent, relayout);
    }

    /**
     * The root is created with isRoot set. layout is only created here, so draw, setScale and
     * relayoutNode need createRoot to have run first.
     */
    public MindMapNode createRoot(MindMapNodeData data)
    {
        MindMapNode node = new MindMapNode(null, theme);
        data.applyTo(node);
        node.setIsRoot(true);
        setNodeData(node, data, data.getType());

        // Only type-1 roots have a BitmapNode to load into, and only when the path is not empty.
        if (data.getType() == 1 && !data.getThumbnailPath().equals("")) {
            loadImageAsync((BitmapNode)node.getRenderer(), data.getThumbnailPath());
        }

        if (animationLoop != null) node.attachAnimationLoop(animationLoop);
        node.link(items, false);
        lastNode = node;
        root = node;
        layout = new RadialLayout(root, items, trees, theme);
        return node;
    }

    public void loadInBackground()
    {
        // Loads the queued images with the image file manager. The completion callback reports to
        // loadListener, if one is set.
        loader.loadAll(imageFileManager, () -> notifyLoadFinished());
    }

    /**
     * The layout, every overlay and every item get the same scale, so lines stay aligned with
     * their nodes.
     */
    public void setScale(float scale)
    {
        layout.setScale(scale);
        for (MapElement attachment : overlays) attachment.setScale(scale);
        for (MapElement item : items) item.setScale(scale);
    }

    public void dispatchAction(int actionCode, Intent data)
    {
        // Only codes 0 and 5 read the Intent. Codes outside 0 to 5 do nothing.
        switch (actionCode) {
            case 0:
                handleDataIntent(data);
                break;
            case 1:
                insertChildNode();
                break;
            case 2:
                deleteNode();
                break;
            case 3:
                moveSelectedUp();
                break;
            case 4:
                moveSelectedDown();
                break;
            case 5:
                applyUpdateIntent(data);
                break;
        }
    }

    /**
     * Swaps the node with the sibling position steps away. Example: children [A, B, C], moving B
     * by -1, give [B, A, C], with B at index 0 and A at index 1. Callers must check canMoveNode
     * first, since Vector.elementAt throws for an index out of range. Both records are saved in
     * one beginWrite/commit pair.
     */
    public void moveNode(int position, MindMapNode node)
    {
        MindMapNode parent = (MindMapNode)node.parent;
        int index = parent.children.indexOf(node);
        MindMapNode other = (MindMapNode)parent.children.elementAt(index + position);
        parent.children.setElementAt(node, index + position);
        parent.children.setElementAt(other, index);
        node.setIndex(parent.children.indexOf(node));
        other.setIndex(parent.children.indexOf(other));
        storage.beginWrite();
        storage.updateNodeRecord(other);
        storage.updateNodeRecord(node);
        storage.commit();
        // Root children index trees, so a swap among them has to reorder trees to match.
        reorderTrees();

        // A parent with isRoot set, the root, is laid out through layout instead of its
        // children's animator.
        if (!((MindMapNode)node.parent).isRoot) {
            node.getAnimator().layoutChildren(
                    (MindMapNode)node.parent,
                    currentTimeMillis()
            );
        } else {
            relayoutNode((MindMapNode)node.parent);
        }

        updateMoveStates(node);
        node.getAnimator().setDirty(true);
        dataListener.onMindMapDataInvalidated();
    }

    public void draw(Canvas canvas, Rect cullBounds, double time)
    {
        synchronized (getLock()) {
            MapElement active = null;
            // Order is layout, then overlays, then items. Overlays get time -1.
            layout.draw(canvas);

            for (MapElement item : overlays) {
                item.draw(canvas, cullBounds, -1);
            }

            for (MapElement item : items) {
                // Level 2 is the level selectItem gives the selected item. That item is held back
                // here and drawn after the loop.
                if (item.getLevel() == 2) {
                    active = item;
                    continue;
                }

                item.draw(canvas, cullBounds, time);
            }

            // The active element is drawn last so it stays on top.
            if (active != null) active.draw(canvas, cullBounds, time);
        }
    }

    public void removeItem(MapElement item) {
        // Deselecting first keeps selected from pointing at a detached item.
        if (item.equals(selected)) deselect();
        storage.beginWrite();
        item.detach(storage);
        storage.commit();

        if (item instanceof MindMapNode) {
            ((MindMapNode)item).getAnimator().setDirty(true);
            // The parent is laid out again so the siblings close the gap.
            relayoutNode((MindMapNode)item.parent);
        }
    }

    public void setDataListener(DataInvalidatedListener listener)
    {
        dataListener = listener;
        // Pushes the current selection's codes to the state listener, not the data listener.
        if (selected != null) notifyStateFor((MindMapNode)selected);
    }

    public void setStateListener(StateListener listener) { stateListener = listener; }

    public void updateNodeContent(MindMapNode node)
    {
        if (node.getRenderer() instanceof BitmapNode) {
            // A non-empty path queues the image and starts the loader right away. An empty path
            // clears the icon and redraws at once.
            if (!node.getThumbnailPath().equals("")) {
                loadImageAsync((BitmapNode) node.getRenderer(), node.getThumbnailPath());
                loadInBackground();
            } else {
                ((BitmapNode)node.getRenderer()).setIcon(null);
                notifyDataInvalidated();
            }
        }
    }

    public void setNodeData(MindMapNode node, MindMapNodeData data, int type) {
        // Type 1 gets a BitmapNode. Otherwise the root gets a CircleNode and all others
        // get a NodeView.
        node.attachRenderer(type == 1
                ? new BitmapNode(data, node)
                : node.isRoot ? new CircleNode(data, node) : new NodeView(data, node));
        // A node without an animator gets only the new renderer. Layout and redraw are skipped.
        if (node.getAnimator() == null) return;

        node.getAnimator().setDirty(true);
        layout.connect(node, -2);
        dataListener.onMindMapDataInvalidated();
    }

    public void setStorage(MindMapStore storage) { this.storage = storage; }

    public boolean canMoveNode(MindMapNode node, int index)
    {
        // The root has no parent and can never move.
        if (node.parent == null) return false;
        // Example: the last of 3 siblings at index 2 moved by +1 gives 3, which is not below 3, so
        // the move is refused.
        return node.getIndex() + index >= 0 && node.getIndex() + index < ((MindMapNode)node.parent).children.size();
    }

    public void refreshAll()
    {
        // Children are sorted before the trees are reordered, because reorderTrees reads the root
        // indexes that sortChildren stores.
        sortAllChildren();
        reorderTrees();
        layout.connect(root, -1);
    }

    public void attachItem(MapElement item)
    {
        // Activation is wrapped in its own beginWrite/commit pair, mirroring removeItem.
        storage.beginWrite();
        item.activate(storage);
        storage.commit();

        if (item instanceof MindMapNode) {
            ((MindMapNode)item).getAnimator().setDirty(true);
            relayoutNode((MindMapNode)item.parent);
        }
    }

    public void relayoutNode(MindMapNode node) { layout.connect(node, -2); }

    public void sortAllChildren()
    {
        // The cast assumes that items holds only MindMapNode instances.
        for (int i = 0; i < items.size(); i++) {
            ((MindMapNode)items.get(i)).sortChildren(storage);
        }
    }

    public void setMarked(MapElement item) { marked = item; }

    public void reorderTrees()
    {
        // Swaps each tree into the slot given by its root's index.
        int i = 0;
        // i advances only when slot i needs nothing. Each swap puts one tree into its final slot,
        // so the loop ends, provided the root indexes are distinct and below trees.size().
        while (i < trees.size()) {
            // Example: trees holding roots with indexes [2, 0, 1]. At i = 0, the first swap gives
            // [1, 0, 2] and the second gives [0, 1, 2]. Then i runs to 3. Trees with a null root
            // are skipped.
            TreeLayout current = trees.get(i);
            if (current.getRoot() != null && current.getRoot().getIndex() != i) {
                TreeLayout atPosition = trees.elementAt(current.getRoot().getIndex());
                trees.setElementAt(current, current.getRoot().getIndex());
                trees.setElementAt(atPosition, i);
            } else {
                i++;
            }
        }
    }

    public void selectItem(MapElement item)
    {
        // The previous selection drops back to level 1, so only one item holds level 2 after each
        // call.
        if (selected != null) selected.setLevel(1);
        item.setLevel(2);
        selected = item;
        // The cast assumes a MindMapNode. Passing null throws at item.setLevel before this line is
        // reached.
        notifyStateFor((MindMapNode)item);
    }

    public void saveMapInfo()
    {
        storage.updateMap(info);
    }

    public void setFocused(MapElement item)
    {
        focused = item;
    }

    public void markSelection()
    {
        if (selected == null) return;
        // Code 11 goes to the state listener, which must be set.
        marked = selected;
        stateListener.onMindMapStateChange(11);
    }

    public void deleteMarked()
    {
        // Overwrites marked with the current selection, so the selected node is what gets removed.
        // The root returns early, yet marked is still changed.
        marked = selected;

        if (((MindMapNode)marked).isRoot) return;

        history.perform(new RemoveNodeCommand(selected, this));
        stateListener.onMindMapStateChange(11);
        dataListener.onMindMapDataInvalidated();
        updateStates();
    }

    public void pasteMarked()
    {
        if (selected == null) return;
        if (marked == null) return;

        // Needs both a source (marked) and a target (selected). Either one being null makes this a
        // no-op.
        history.perform(new BranchCommand(this, marked, selected));
        updateStates();
        dataListener.onMindMapDataInvalidated();
    }

    public void undo()
    {
        // Listeners are told only when history reports that a step was undone.
        if (history.undo()) {
            dataListener.onMindMapDataInvalidated();
            updateStates();
        }
    }

    public void redo()
    {
        if (history.redo()) {
            dataListener.onMindMapDataInvalidated();
            updateStates();
        }
    }

    public void updateStates()
    {
        // Redo availability sends 2 or 1, then undo availability sends 3 or 0. Both listeners must
        // be set before any edit.
        stateListener.onMindMapStateChange(history.canRedo()
                ? 2
                : 1);
        stateListener.onMindMapStateChange(history.canUndo()
                ? 3
                : 0);
    }

    public boolean canUndo() { return history.canUndo(); }

    public boolean canRedo() { return history.canRedo(); }

    public void deselect()
    {
        if (selected != null) selected.setLevel(1);
        selected = null;
    }

    public MapElement getSelected() { return selected; }

    public MapElement getFocused() { return focused; }

    public MapElement getMarked() { return marked; }

    public MindMapStore getStorage() { return storage; }

    public void focusSelected() { focused = selected; }

    /**
     * After this, every method that writes to storage needs setStorage first.
     */
    public void releaseStorage() { storage = null; }

    public ImageFileManager getImageFileManager() { return imageFileManager; }

    public Vector<MapElement> getItems() { return items; }


    /**
     * Monotonic time in milliseconds as a double, counted from an arbitrary origin rather than the
     * wall clock. For example, 2,500,000 ns gives 2.5.
     */
    public double currentTimeMillis(){ return (System.nanoTime() / 1E06); }

    public AnimationLoop getAnimationLoop() { return animationLoop; }

    public MapInfo getInfo() { return info; }
}
