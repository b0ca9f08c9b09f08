/*
 * Lets lists hold maps and folders alike and pass either one in intents as a Parcelable.
 */
package com.belriria.dachr.mindmap;

import android.os.Parcelable;

import java.util.Date;

/**
 * Common view of a map (MapInfo) and a folder (MapFile). getId() is the row id.
 */
public interface MindMapInfo extends Parcelable {
    Date getCreatedDate();

    Date getModifiedDate();

    int getId();
}
