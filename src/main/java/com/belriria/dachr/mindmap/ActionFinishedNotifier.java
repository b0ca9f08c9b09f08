/*
 * Lets an object take a listener that it calls once some action has finished.
 */
package com.belriria.dachr.mindmap;

public interface ActionFinishedNotifier {

    void setOnActionFinishedListener(ActionFinishedListener listener);

    interface ActionFinishedListener {

        void onActionFinished();

    }
}
