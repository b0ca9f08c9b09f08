/*
 * Creates and upgrades the app's SQLite database at schema version 3. A fresh install runs
 * onCreate, which builds the current schema directly: maps, nested folders with a fixed root row
 * of id -1, nodes with image, text and note rows per node, and a DeleteImageData table of image
 * paths. Older installs run onUpgrade, which applies one migration per version step in order.
 * onConfigure switches foreign keys on so the ON DELETE CASCADE clauses take effect; for example,
 * deleting a map removes its nodes and their text rows. onCreate has to stay equal to the result
 * of running every migration from version 1.
 */
package com.belriria.dachr.mindmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MindMapDatabaseHelper extends SQLiteOpenHelper {
    // migrations[i - 1] upgrades the schema from version i to version i + 1
    private Migration[] migrations =
            {new LegacyMigration(), new FolderMigration()};

    public MindMapDatabaseHelper(Context context) {

        // Version 3 has to equal migrations.length + 1.
        super(context, "OrbitMind.db", null, 3);
    }

    /**
     * Example: an upgrade from 1 to 3 runs migrations[0] and then migrations[1], while one from 2
     * to 3 runs only migrations[1]. The steps go in ascending order because each one builds on the
     * tables the previous one left.
     */
    private void runMigrations(SQLiteDatabase db, int oldVersion,
                               int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            migrations[i - 1].migrate(db);
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign keys off by default; without this the REFERENCES and cascade
        // clauses below are not enforced.
        db.setForeignKeyConstraintsEnabled(true);
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Same tables and columns as LegacyMigration plus FolderMigration produce, so fresh and
        // upgraded installs end up with the same schema.
        db.execSQL("CREATE TABLE mindmaps1 (_id INTEGER PRIMARY KEY,"
                + "title INTEGER,date TEXT,lastEdited TEXT,"
                + "folderId INTEGER REFERENCES folders (_id) ON DELETE CASCADE,"
                + "thumbnailPath TEXT )");

        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY,"
                + "title INTEGER,date TEXT,lastEdited TEXT,"
                + "parentFolder INTEGER REFERENCES folders (_id) ON DELETE CASCADE )");
        // The root folder is its own parent, so every folder chain ends at id -1; FolderMigration
        // moves existing maps into it.
        db.execSQL("INSERT INTO folders (_id,title,date,lastEdited,parentFolder)"
                + " VALUES (-1,\"root\","
                + "\"root\",\"root\",-1)");

        // parentId has no ON DELETE action, so with foreign keys on, a node can't be deleted while
        // child rows still point at it; deleting the map removes all of its nodes in one go.
        db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY,"
                + "mapId INTEGER REFERENCES mindmaps1 (_id) ON DELETE CASCADE,"
                + "parentId INTEGER REFERENCES nodes (_id),"
                + "nodeType INTEGER,numberInStack INTEGER,colorType INTEGER )");
        db.execSQL("CREATE TABLE ImageData( _id INTEGER PRIMARY KEY,"
                + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                + "imagePath TEXT,thumbnailPath TEXT )");
        db.execSQL("CREATE TABLE TextData (_id INTEGER PRIMARY KEY,"
                + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                + "title TEXT )");
        db.execSQL("CREATE TABLE NoteData (_id INTEGER PRIMARY KEY,"
                + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                + "note TEXT )");

        // Has no foreign key, so its rows outlive the nodes whose image paths they hold.
        db.execSQL("CREATE TABLE DeleteImageData (_id INTEGER PRIMARY KEY,"
                + "imagePath TEXT )");

        // Indexes on nodeId serve both lookups of a node's data and the cascading deletes from
        // nodes.
        db.execSQL("CREATE INDEX indexNodeIdImages ON ImageData(nodeId);");
        db.execSQL("CREATE INDEX indexNodeIdTexts ON TextData(nodeId);");
        db.execSQL("CREATE INDEX indexNodeIdNotes ON NoteData(nodeId);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int
            newVersion) {
        runMigrations(db, oldVersion, newVersion);
    }

    private interface Migration {
        void migrate(SQLiteDatabase db);
    }

    // Copies the old "mindmaps" and "bubbles" tables into the node based schema
    private class LegacyMigration implements Migration {
        /**
         * Each copied node gets nodeType 0 and keeps its bubble id, so its text and note rows can
         * use the same id.
         */
        private void insertNode(int id, int mapId, int parentId, int number,
                                int color, SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("mapId", mapId);
            values.put("numberInStack", number);
            values.put("parentId", parentId);
            values.put("nodeType", 0);
            values.put("colorType", color);

            db.insert("nodes", null, values);
        }

        /**
         * Keeps the map's id so that the mapId values copied from bubbles still match.
         */
        private void copyMap(Cursor map, SQLiteDatabase db) {
            int mapId = map.getInt(map.getColumnIndex("_id"));
            String title = map.getString(map.getColumnIndex("title"));
            String date = map.getString(map.getColumnIndex("date"));
            String lastEdited = map.getString(map.getColumnIndex("lastEdited"));
            insertMindmap(db, mapId, title, date, lastEdited);
        }

        private void insertMindmap(SQLiteDatabase db, int id, String title,
                                   String date, String lastEdited) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("title", title);
            values.put("date", date);
            values.put("lastEdited", lastEdited);
            db.insert("mindmaps1", null, values);
        }

        private void insertText(String text, int id, SQLiteDatabase db) {
            ContentValues values = new ContentValues();
            values.put("nodeId", id);
            values.put("title", text);
            db.insert("TextData", null, values);
        }

        /**
         * Each bubble gets a node and a TextData row, even when the title is empty, while
         * insertNote skips empty notes. Example: bubble 5 with a NULL parentId reads as 0; no
         * bubble has id 0, so node 5 becomes its own parent.
         */
        private void copyBubble(Cursor bubble, SQLiteDatabase db) {
            int bubbleId = bubble.getInt(bubble.getColumnIndex("_id"));
            int mapId = bubble.getInt(bubble.getColumnIndex("mapId"));
            int parentId = bubble.getInt(bubble.getColumnIndex("parentId"));
            // A root bubble's parent is NULL (read as 0) or no bubble; a root node is its own
            // parent.
            if (DatabaseUtils.queryNumEntries(db, "bubbles", "_id=?", new String[] {String.valueOf(parentId)}) == 0)
                parentId = bubbleId;
            String text = bubble.getString(bubble.getColumnIndex("title"));
            String note = bubble.getString(bubble.getColumnIndex("note"));

            int number = bubble.getInt(bubble.getColumnIndex("numberInStack"));
            int color = bubble.getInt(bubble.getColumnIndex("color"));
            insertNode(bubbleId, mapId, parentId, number, color, db);
            insertNote(note, bubbleId, db);
            insertText(text, bubbleId, db);
        }

        /**
         * Has to run before copyBubbles, because with foreign keys on, a node insert needs its
         * mapId row to exist already.
         */
        private void copyMaps(SQLiteDatabase db) {
            Cursor mapCursor = db.rawQuery("SELECT * FROM mindmaps", null);
            if (mapCursor.moveToFirst()) {
                do {
                    copyMap(mapCursor, db);
                } while (mapCursor.moveToNext());
            }
            mapCursor.close();
        }

        /**
         * Only a non-empty note gets a NoteData row.
         */
        private void insertNote(String note, int id, SQLiteDatabase db) {
            if (!note.equals("")) {
                ContentValues values = new ContentValues();
                values.put("nodeId", id);
                values.put("note", note);
                db.insert("NoteData", null, values);
            }
        }

        private void copyBubbles(SQLiteDatabase db) {
            Cursor bubbleCursor = db.rawQuery("SELECT * FROM bubbles", null);
            if (bubbleCursor.moveToFirst()) {
                do {
                    copyBubble(bubbleCursor, db);
                } while (bubbleCursor.moveToNext());
            }
            bubbleCursor.close();
        }

        /**
         * Creates the version 2 tables, without folders, and then copies maps before bubbles; the
         * old mindmaps and bubbles tables are not dropped.
         */
        @Override
        public void migrate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE mindmaps1 (_id INTEGER PRIMARY KEY,"
                    + "title INTEGER,date TEXT,lastEdited TEXT )");

            db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY,"
                    + "mapId INTEGER REFERENCES mindmaps1 (_id) ON DELETE CASCADE,"
                    + "parentId INTEGER REFERENCES nodes (_id),"
                    + "nodeType INTEGER,numberInStack INTEGER,colorType INTEGER )");

            db.execSQL("CREATE TABLE ImageData( _id INTEGER PRIMARY KEY,"
                    + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                    + "imagePath TEXT,thumbnailPath TEXT )");

            db.execSQL("CREATE TABLE TextData (_id INTEGER PRIMARY KEY,"
                    + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                    + "title TEXT )");

            db.execSQL("CREATE TABLE NoteData (_id INTEGER PRIMARY KEY,"
                    + "nodeId INTEGER REFERENCES nodes (_id) ON DELETE CASCADE,"
                    + "note TEXT )");

            db.execSQL("CREATE TABLE DeleteImageData (_id INTEGER PRIMARY KEY,"
                    + "imagePath TEXT )");

            db.execSQL("CREATE INDEX indexNodeIdImages ON ImageData(nodeId);");
            db.execSQL("CREATE INDEX indexNodeIdTexts ON TextData(nodeId);");
            db.execSQL("CREATE INDEX indexNodeIdNotes ON NoteData(nodeId);");
            copyMaps(db);
            copyBubbles(db);
        }
    }

    /**
     * Step 2 to 3: adds folders with the root row, then gives every existing map folderId -1 so
     * each one sits in the root folder; the new thumbnailPath stays NULL.
     */
    private class FolderMigration implements Migration {
        @Override
        public void migrate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY,"
                    + "title INTEGER,date TEXT,lastEdited TEXT,"
                    + "parentFolder INTEGER REFERENCES folders (_id) ON DELETE CASCADE )");
            db.execSQL("INSERT INTO folders (_id,title,date,lastEdited,parentFolder)"
                    + " VALUES (-1,\"root\","
                    + "\"root\",\"root\",-1)");

            // SQLite accepts ADD COLUMN with REFERENCES only when the column's default is NULL,
            // which holds here; the UPDATE below fills it in afterwards.
            db.execSQL("ALTER TABLE mindmaps1 ADD COLUMN "
                    + "folderId INTEGER REFERENCES folders (_id) ON DELETE CASCADE");
            db.execSQL("ALTER TABLE mindmaps1 ADD COLUMN thumbnailPath TEXT");
            db.execSQL("UPDATE mindmaps1 SET folderId=-1");
        }
    }
}
