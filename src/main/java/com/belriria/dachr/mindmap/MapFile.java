/*
 * Holds a saved mind map's title, creation and modification dates, row id and parent folder id,
 * and passes them between Android components as a Parcelable. A null date travels through the
 * parcel as -1 and is read back as null, so both dates may be absent while the id stays fixed for
 * the object's lifetime.
 */
package com.belriria.dachr.mindmap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The parcel order must match in writeToParcel and the Parcel constructor: title, created,
 * modified, id, parentFolderId.
 */
public class MapFile implements Parcelable, MindMapInfo {
    /**
     * The framework uses CREATOR to rebuild single objects and arrays from a Parcel;
     * createFromParcel hands off to the Parcel constructor below.
     */
    public static final Parcelable.Creator<MapFile> CREATOR = new Parcelable.Creator<MapFile>() {
        public MapFile createFromParcel(Parcel in) {
            return new MapFile(in);
        }

        public MapFile[] newArray(int size) {
            return new MapFile[size];
        }
    };
    private Date created;
    /**
     * Final and set only by the constructors, so a MapFile never changes which record it refers
     * to.
     */
    private final int id;
    private Date modified;
    private String title;
    private int parentFolderId;

    public MapFile(String title, Date created, Date modified, int id, int parentFolderId) {
        this.title = title;
        this.created = created;
        this.modified = modified;
        this.id = id;
        this.parentFolderId = parentFolderId;
    }

    protected MapFile(Parcel in) {
        this.title = in.readString();
        long tmpCreated = in.readLong();
        // -1 is the marker writeToParcel writes for a null date; any other value is epoch
        // milliseconds wrapped back into a Date.
        this.created = tmpCreated != -1 ? new Date(tmpCreated) : null;
        long tmpModified = in.readLong();
        this.modified = tmpModified != -1 ? new Date(tmpModified) : null;
        this.id = in.readInt();
        this.parentFolderId = in
                .readInt();
    }

    @Override
    public Date getCreatedDate() {
        return this.created;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Date getModifiedDate() {
        return this.modified;
    }

    @Override
    public int getId() {
        // The folder row id.
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getParentFolderId() {
        return parentFolderId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        // getTime gives epoch milliseconds; a null date becomes -1 so the Parcel constructor can
        // restore it as null.
        dest.writeLong(this.created != null ? this.created.getTime() : -1);
        dest.writeLong(this.modified != null ? this.modified.getTime() : -1);
        dest.writeInt(this.id);
        dest.writeInt(this.parentFolderId);
    }

}
