/*
 * Keeps a bounded history of executed commands for undo and redo. undoList holds the commands in
 * order, and currentIndex points at the last applied one, or is -1 when none is applied. Undo
 * steps back and records the command in redoList; redo steps forward and removes it from there.
 * Inserting after some undos first drops the redoable commands, and once currentIndex reaches max
 * the oldest entry is removed, so with maxUndos 2, performing A, B, C and D leaves B, C and D.
 */
package com.belriria.dachr.mindmap;

import java.util.Vector;

public class UndoStack {
    private Vector<Commands.Command> undoList;
    private Vector<Commands.Command> redoList;
    private int currentIndex = -1;
    private int max = 0;
    private boolean dirty = false;

    public UndoStack(int maxUndos) {
        undoList = new Vector<>();
        redoList = new Vector<>();
        max = maxUndos;
    }

    public void perform(Commands.Command command) {
        // Execution comes first, so a command that throws is never recorded.
        command.execute();
        insert(command);
    }

    public boolean redo() {
        if(undoList.isEmpty()) {
            return false;
        }
        // At the last entry there is nothing left to redo.
        if(currentIndex == undoList.indexOf(undoList.lastElement()) || (currentIndex == -1 && undoList.isEmpty())) {
            return false;
        }
        currentIndex = Math.min(currentIndex + 1, max);
        undoList.get(currentIndex).redo();
        redoList.remove(undoList.get(currentIndex));
        return true;
    }

    public void insert(Commands.Command command) {
        if(!undoList.isEmpty()){
            if (currentIndex != max && currentIndex != undoList.indexOf(undoList.lastElement())) {
                // Starting a new branch discards every change that could still be redone.
                undoList.removeAll(redoList);
                redoList.clear();
            }
        }

        if (currentIndex == max) {
            undoList.remove(0);
        }
        else {
            currentIndex = Math.min(currentIndex+1, max);
        }
        undoList.insertElementAt(command, currentIndex);
    }

    public boolean undo () {
        if(currentIndex == -1) {
            return false;
        }
        undoList.get(currentIndex).undo();
        // The undone command is tracked so that a later insert can remove it from undoList.
        redoList.add(undoList.get(currentIndex));
        currentIndex = Math.max(currentIndex - 1, -1);
        return true;
    }

    public boolean canUndo() {
        return currentIndex != -1;
    }

    public boolean canRedo() {
        if(undoList.isEmpty()) {
            return false;
        }
        return !(currentIndex == undoList.indexOf(undoList.lastElement()) || (currentIndex == -1 && undoList.isEmpty()));
    }


}
