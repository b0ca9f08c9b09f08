/*
 * Holds the undoable edits to a mind map. Each command acts through the controller and its
 * storage. Node-data commands take a snapshot of the old data when they are built, apply the new
 * data, and record replaced image paths with insertDeleteImage so that undo can delete those rows.
 * Add and branch commands create nodes in execute; undo detaches them, and redo reattaches the
 * same node objects rather than creating new ones.
 */
package com.belriria.dachr.mindmap;

import java.util.Vector;

public class Commands {
    /**
     * redo is separate from execute because several commands redo by reattaching what execute
     * created, not by building it again.
     */
    public static interface Command {
        void execute();
        void undo();
        void redo();
    }

    // Runs a list of commands as a single undoable unit
    public static class CompositeCommand implements Command {
        private Vector<Command> commands;
        public CompositeCommand() {
            this.commands = new Vector<Command>();
        }
        public void execute() {
            for(Command command : commands) {
                command.execute();
            }
        }
        public void add(Command command) {
            commands.add(command);
        }
        /**
         * Children are undone in the same forward order in which they were executed.
         */
        public void undo() {
            for(Command command : commands) {
                command.undo();
            }
        }
        public void redo() {
            for(Command command : commands) {
                command.redo();
            }
        }
    }

    /**
     * Runs all children inside one storage write between beginWrite and commit; if a child throws,
     * commit is never reached.
     */
    public static class TransactionCommand extends CompositeCommand {
        MindMapController controller;
        public TransactionCommand(MindMapController controller) {
            this.controller = controller;
        }

        @Override
        public void execute() {
            controller.getStorage().beginWrite();
            super.execute();
            controller.getStorage().commit();
        }

        @Override
        public void undo() {
            controller.getStorage().beginWrite();
            super.undo();
            controller.getStorage().commit();
        }

        @Override
        public void redo() {
            controller.getStorage().beginWrite();
            super.redo();
            controller.getStorage().commit();
        }
    }

    public static class PropertyCommand implements Command {
        private MindMapNode node;
        private MindMapController controller;
        private int oldColor;
        private int newColor;

        /**
         * The old colour is read here, so the command must be built before the node's colour
         * changes.
         */
        public PropertyCommand(MindMapNode node, int newColor, MindMapController controller) {
            this.node = node;
            this.controller = controller;
            this.newColor = newColor;
            this.oldColor = node.getColor();
        }

        @Override
        public void execute() {
            node.setColor(newColor);
            try {
                // A storage failure is only printed; the node keeps its new colour in memory.
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void undo() {
            node.setColor(oldColor);
            try {
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void redo() {
            node.setColor(newColor);
            try {
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    public static class NodeCommand implements Command {
        MindMapNode node;
        MindMapController controller;
        MindMapNodeData originalData;
        MindMapNodeData data;
        int type;
        /**
         * -1 marks that no row has been recorded.
         */
        long imagePathRowId = -1;
        long thumbnailPathRowId = -1;


        public NodeCommand(MindMapNode node, MindMapController controller, MindMapNodeData data) {
            this.node = node;
            this.controller = controller;
            this.data = data;
            // The node's type at construction is kept so that undo can restore it while reapplying
            // the same data.
            this.type = node.getType();
            this.originalData = data;
        }

        private void insertImageRows() {
            if (imagePathRowId != -1) {
                imagePathRowId = controller.getStorage().insertDeleteImage(originalData.getImagePath());

            }
            if (thumbnailPathRowId != -1) {
                thumbnailPathRowId = controller.getStorage().insertDeleteImage(originalData.getThumbnailPath());
            }
        }

        /**
         * A row is deleted only for a path that is not empty.
         */
        private void deleteImageRows() {
            if (!originalData.getImagePath().equals("")) {
                controller.getStorage().deleteDeleteImage(imagePathRowId);
            }
            if (!originalData.getThumbnailPath().equals("")) {
                controller.getStorage().deleteDeleteImage(thumbnailPathRowId);
            }
        }

        @Override
        public void execute() {
            controller.setNodeData(node, data, data.getType());
            insertImageRows();
        }

        @Override
        public void undo() {
            controller.setNodeData(node, data, type);
            deleteImageRows();
        }

        @Override
        public void redo() {
            controller.setNodeData(node, data, data.getType());
            insertImageRows();
        }
    }

    /**
     * Persists the node after each base step, outside any write transaction; storage errors are
     * printed and not rethrown.
     */
    public static class ExtendedNodeCommand extends NodeBaseCommand {

        public ExtendedNodeCommand(MindMapController controller, MindMapNode node, MindMapNodeData newData) {
            super(controller, node, newData);
        }

        @Override
        public void execute() {
            super.execute();
            try {
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void undo() {
            super.undo();
            try {
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void redo() {
            super.redo();
            try {
                controller.getStorage().updateNodeRecord(node);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists the node together with the base step's image rows inside one write; exceptions from
     * updateNodeRecord are not caught.
     */
    public static class BranchNodeCommand extends NodeBaseCommand {
        public BranchNodeCommand(MindMapController controller, MindMapNode node, MindMapNodeData newData) {
            super(controller, node, newData);
        }

        @Override
        public void execute() {
            controller.getStorage().beginWrite();
            super.execute();
            controller.getStorage().updateNodeRecord(node);
            controller.getStorage().commit();
        }

        @Override
        public void undo() {
            controller.getStorage().beginWrite();
            super.undo();
            controller.getStorage().updateNodeRecord(node);
            controller.getStorage().commit();
        }

        @Override
        public void redo() {
            controller.getStorage().beginWrite();
            super.redo();
            controller.getStorage().updateNodeRecord(node);
            controller.getStorage().commit();
        }
    }

    private static class NodeBaseCommand implements Command {
        MindMapNode node;
        MindMapController controller;
        MindMapNodeData newData;
        MindMapNodeData oldData;
        long pathRowId;
        long thumbnailRowId;

        private NodeBaseCommand(MindMapController controller, MindMapNode node, MindMapNodeData newData) {
            this.node = node;
            this.controller = controller;
            this.newData = newData;
            // The node is snapshotted when the command is built, so undo restores the node as it
            // was then.
            this.oldData = MindMapNodeData.fromNode(node);
        }

        private void insertImageRows() {
            // An old image is queued for deletion only if it existed and is being replaced: old
            // "a.png" with new "b.png" records a row for "a.png", while an unchanged path records
            // nothing.
            if (!oldData.getImagePath().equals("") && !oldData.getImagePath().equals(newData.getImagePath())) {
                pathRowId = controller.getStorage().insertDeleteImage(oldData.getImagePath());
            }
            if (!oldData.getThumbnailPath().equals("") && !oldData.getThumbnailPath().equals(newData.getThumbnailPath())) {
                thumbnailRowId = controller.getStorage().insertDeleteImage(oldData.getThumbnailPath());
            }
        }

        private void deleteImageRows() {
            // Uses the same condition as insertImageRows, so undo deletes exactly the rows that
            // execute or redo recorded; each redo stores a fresh row id.
            if (!oldData.getImagePath().equals("") && !oldData.getImagePath().equals(newData.getImagePath())) {
                controller.getStorage().deleteDeleteImage(pathRowId);
            }
            if (!oldData.getThumbnailPath().equals("") && !oldData.getThumbnailPath().equals(newData.getThumbnailPath())) {
                controller.getStorage().deleteDeleteImage(thumbnailRowId);
            }
        }

        @Override
        public void execute() {
            insertImageRows();
            newData.applyTo(node);
            // Content is refreshed only when the thumbnail path changes.
            if(!newData.getThumbnailPath().equals(oldData.getThumbnailPath())) {
                controller.updateNodeContent(node);
            }
        }

        @Override
        public void undo() {
            deleteImageRows();
            oldData.applyTo(node);
            if(!newData.getThumbnailPath().equals(oldData.getThumbnailPath())) {
                controller.updateNodeContent(node);
            }
        }

        @Override
        public void redo() {
            insertImageRows();
            newData.applyTo(node);
            if(!newData.getThumbnailPath().equals(oldData.getThumbnailPath())) {
                controller.updateNodeContent(node);
            }
        }
    }

    /**
     * undo moves the node by -steps; item is cast to MindMapNode, so an element of any other type
     * throws ClassCastException.
     */
    public static class MoveCommand implements Command {
        MapElement item;
        MindMapController controller;
        int steps;

        public MoveCommand(MapElement item, MindMapController controller, int steps) {
            this.item = item;
            this.controller = controller;
            this.steps = steps;
        }

        @Override
        public void execute() {
            controller.moveNode(steps, (MindMapNode)item);
        }

        @Override
        public void undo() {
            controller.moveNode(-steps, (MindMapNode)item);
        }

        @Override
        public void redo() {
            controller.moveNode(steps, (MindMapNode)item);
        }
    }

    public static class AddNodeCommand implements Command {
        private MindMapNode node;
        private MindMapController controller;
        private MindMapNode parent;
        private int color;

        public AddNodeCommand(MindMapController controller, MindMapNode parent, int color) {
            this.controller = controller;
            this.parent = parent;
            this.color = color;
        }

        @Override
        public void execute() {
            // The new node takes its parent's colour, and each execute creates a new node.
            MindMapNodeData data = MindMapNodeData.createEmpty();
            data.setColor(parent.getColor());
            node = controller.insertNode(parent, data, -1, true);
            controller.getStorage().saveNodeRecord(node);
        }

        @Override
        public void undo() {
            controller.removeItem(node);
        }

        @Override
        public void redo() {
            // Reattaches the node created by execute instead of creating another.
            controller.attachItem(node);
        }
    }

    /**
     * Copies source and its whole subtree under target, writing a storage record for every copied
     * node.
     */
    public static class BranchCommand implements Command {

        MindMapNode copy;
        MindMapController controller;
        MindMapNode source;
        MindMapNode target;

        public BranchCommand(MindMapController controller, MapElement source, MapElement target) {
            this.controller = controller;
            this.source = (MindMapNode)source;
            this.target = (MindMapNode)target;
        }

        private void copyChildren(MindMapNode from, MindMapNode to) {
            for(int i = 0; i < from.children.size(); i++) {
                MindMapNode node = (MindMapNode) from.children.get(i);
                // When target lies inside source's subtree, the new copy is one of the children
                // being walked; skipping it stops the copy from being copied again without end.
                if(node == copy) continue;
                MindMapNode nodeCopy = copyNode(node, to);
                controller.getStorage().insertNodeRecord(nodeCopy);
                if(node.hasChildren()) {
                    copyChildren(node, nodeCopy);
                }
            }
        }

        private MindMapNode copyNode(MindMapNode node, MindMapNode parent) {
            MindMapNodeData data = MindMapNodeData.fromNode(node);
            // The data is passed through NodeImageHelper.copyNodeImages before the copy is
            // inserted under its parent.
            NodeImageHelper.copyNodeImages(controller.getImageFileManager(), data);
            return controller.insertNode(parent, data, -1, false);
        }

        @Override
        public void execute() {
            // The root copy is inserted into the controller before the write begins, and all
            // records are then written in one transaction.
            copy = copyNode(source, target);
            MindMapStore store = controller.getStorage();
            store.beginWrite();
            store.insertNodeRecord(copy);
            copyChildren(source, copy);
            store.commit();
            controller.loadInBackground();
            controller.relayoutNode(copy);
        }

        @Override
        public void undo() {
            controller.removeItem(copy);
        }

        @Override
        public void redo() {
            controller.attachItem(copy);
        }
    }

    public static class RemoveNodeCommand implements Command {
        MapElement item;
        MindMapController controller;

        public RemoveNodeCommand(MapElement item, MindMapController controller) {
            this.item = item;
            this.controller = controller;
        }

        @Override
        public void execute() {
            controller.removeItem(item);
        }

        @Override
        public void undo() {
            controller.attachItem(item);
        }

        @Override
        public void redo() {
            // redo removes the item again by running execute.
            execute();
        }
    }

}
