/*
 * Carries one node's editable fields between a database cursor, a MindMapNode and a Parcel. Each
 * setter sets the dirty flag, so callers can tell whether an edit changed anything. applyTo copies
 * title, note, color and both paths back onto a node, but not id, parentId or type. The Parcel
 * constructor must read fields in the same order that writeToParcel writes them.
 */
package com.belriria.dachr.mindmap;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class MindMapNodeData implements Parcelable {

    /**
     * A raw Creator whose required overrides delegate to the typed create and createArray.
     */
    public static final Parcelable.Creator<MindMapNodeData> CREATOR = new Parcelable.Creator() {
        public MindMapNodeData create(Parcel parcel) {
            return new MindMapNodeData(parcel);
        }

        public MindMapNodeData[] createArray(int size) {
            return new MindMapNodeData[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return create(source);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }
    };

    private int id;
    private int parentId;
    private String title;
    private String note;
    private int type;
    private int color;
    private String imagePath;
    private String thumbnailPath;
    private boolean dirty = false;

    public MindMapNodeData(int id, int parentId, String title, String note, int type,
                           int color, String imagePath, String thumbnailPath) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.note = note;
        this.type = type;
        this.color = color;
        this.imagePath = imagePath;
        this.thumbnailPath = thumbnailPath;
    }

    protected MindMapNodeData(Parcel in) {
        id = in.readInt();
        parentId = in.readInt();
        title = in.readString();
        note = in.readString();
        type = in.readInt();
        color = in.readInt();
        imagePath = in.readString();
        thumbnailPath = in.readString();
        // dirty is read as a byte, so the flag carried in the Parcel is restored as it was.
        dirty = in.readByte() != 0;
    }

    /**
     * The -1 values mean no id and no parent. The empty strings stand for absent images, as
     * MindMapNode.resolveIds expects.
     */
    public static MindMapNodeData createEmpty() {
        return new MindMapNodeData(-1, -1, "", "", 0,
                0, "", "");
    }

    public static MindMapNodeData fromCursor(Cursor c) {
        // Columns are read by fixed position (id 0, parent 2, type 3, color 5, title 8, image 11,
        // thumbnail 12, note 15), so the query must return them in this order.
        return new MindMapNodeData(c.getInt(0), c.getInt(2), MindMapStore.getStringOrEmpty(c, 8), MindMapStore.getStringOrEmpty(c, 15), c.getInt(3), c.getInt(5),
                MindMapStore.getStringOrEmpty(c, 11), MindMapStore.getStringOrEmpty(c, 12));
    }

    public static MindMapNodeData fromNode(MindMapNode node) {
        int parentId = -1;
        // A root node has no parent and keeps parentId -1.
        if(node.parent != null) {
            parentId = node.parent.getTag().intValue();
        }

        // applyTo writes thumbnailPath back with setThumbnailPath.
        return new MindMapNodeData(node.getTag().intValue(), parentId, node.getTitle(), node.getNote(), node.getType(),
                node.getColor(), node.getImagePath(), node.getThumbnailPath());
    }

    public void setType(int type) {
        dirty = true;
        this.type = type;
    }

    public void setTitle(String title) {
        dirty = true;
        this.title = title;
    }

    //Clears the fields the node type does not use
    public void resetByType() {
        // Type 1 clears the text fields and type 0 clears the image paths; other types are left as
        // they are. Each clear sets dirty even when the field was already empty.
        if(type == 1) {
            setTitle("");
            setNote("");
        } else if(type == 0) {
            setThumbnailPath("");
            setImagePath("");
        }
    }

    public void setColor(int color) {
        dirty = true;
        this.color = color;
    }

    public void applyTo(MindMapNode node) {
        // setTitle and setColor on the node notify its renderer. Type is not copied, and dirty is
        // left unchanged.
        node.setTitle(title);
        node.setNote(note);
        node.setColor(color);
        node.setImagePath(imagePath);
        node.setThumbnailPath(thumbnailPath);
    }

    public void setNote(String note) {
        dirty = true;
        this.note = note;
    }

    public void setImagePath(String imagePath) {
        dirty = true;
        this.imagePath = imagePath;
    }

    public boolean isDirty() {
        return dirty;
    }

    public String getTitle() {
        return title;
    }

    public void setThumbnailPath(String thumbnailPath) {
        dirty = true;
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor.
        dest.writeInt(id);
        dest.writeInt(parentId);
        dest.writeString(title);
        dest.writeString(note);
        dest.writeInt(type);
        dest.writeInt(color);
        dest.writeString(imagePath);
        dest.writeString(thumbnailPath);
        dest.writeByte((byte) (dirty ? 1 : 0));
    }

    public String getNote() {
        return note;
    }

    public int getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }
}
