/*
 * Holds one map's metadata (name, creation and change dates, id, folder id, flag and thumbnail
 * path) and lets it travel through an Android Parcel. writeToParcel writes the fields in a fixed
 * order, with dates turned into text by DateFormats. The Parcel constructor, reached through
 * CREATOR, reads them back in that same order and parses the dates again.
 */
package com.belriria.dachr.mindmap;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

class MapInfo implements Parcelable, MindMapInfo
{
    private String name;
    private Date modified, created;
    private final int id;
    private int folderId;
    private boolean flagged = false;
    private String thumbnailPath;


    /**
     * Fields must be read in exactly the order writeToParcel writes them. Any shift would misread
     * every later value.
     */
    protected MapInfo(Parcel in) {
        name = in.readString();
        String createdText = in.readString();
        String modifiedText = in.readString();
        // If the created text fails to parse, modified is never attempted and both dates stay
        // null. If only modified fails, created keeps its parsed value. The read then carries on
        // with id.
        try {
            created = DateFormats.parse(createdText);
            modified = DateFormats.parse(modifiedText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        id = in.readInt();
        folderId = in.readInt();
        // The flag travels as one byte: 1 for true, 0 for false. Any nonzero byte reads back as
        // true.
        flagged = in.readByte() != 0;
        thumbnailPath = in.readString();
    }

    public MapInfo(String name, Date created, Date modified, int id, int folderId, String thumbnailPath)
    {
        this.name = name;
        this.created = created;
        this.modified = modified;
        this.id = id;
        this.folderId = folderId;
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * Required by Parcelable: Android uses this static field to rebuild instances and arrays from
     * a Parcel.
     */
    public static final Creator<MapInfo> CREATOR = new Creator<MapInfo>() {
        @Override
        public MapInfo createFromParcel(Parcel in) {
            return new MapInfo(in);
        }

        @Override
        public MapInfo[] newArray(int size) {
            return new MapInfo[size];
        }
    };

    @Override
    public Date getCreatedDate()
    {
        return created;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public Date getModifiedDate()
    {
        return modified;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors or other special objects.
        return 0;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        // Dates are written as text so that the Parcel constructor can rebuild them with
        // DateFormats.parse.
        dest.writeString(DateFormats.format(created));
        dest.writeString(DateFormats.format(modified));
        dest.writeInt(id);
        dest.writeInt(folderId);
        dest.writeByte((byte)(flagged ? 1 : 0));
        dest.writeString(thumbnailPath);
    }
}
