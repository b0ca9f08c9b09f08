/*
 * Stores mind maps, their folders and their node trees in a SQLite database reached through
 * MindMapDatabaseHelper, and passes image and thumbnail paths of removed maps to
 * FileUtils.deleteFile. Public write operations wrap their work between beginWrite, which opens a
 * writable database and starts a transaction, and commit, which marks it successful, ends it and
 * closes the database. The private insert, update and delete helpers use whatever db currently
 * holds and open no transaction of their own. The db field is reassigned by every read or write
 * entry point. currentMapId, set by setCurrentMapId or insertMapRecord, decides which map node
 * writes and loadMapTree use. New row ids come from nextId, one past the table's largest _id.
 */
package com.belriria.dachr.mindmap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.SparseArray;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class MindMapStore {
	/**
	 * Reassigned by open, beginWrite and the load methods; after commit or a load finishes, it
	 * refers to a closed database until one of those runs again.
	 */
	private SQLiteDatabase db;
	private MindMapDatabaseHelper helper;
	/**
	 * Map whose rows saveNodeFields, updateNodeRecord and loadMapTree read or write;
	 * insertMapRecord overwrites it with the id of the map it just inserted.
	 */
	private int currentMapId;

	public MindMapStore(Context context) {
		helper = new MindMapDatabaseHelper(context);
	}

	// Returns the column's string value, or an empty string if it is null
	public static String getStringOrEmpty(Cursor cursor, int index) {
		String value = cursor.getString(index);
		return value == null ? "" : value;
	}

	private Vector<MapFile> queryFolders(String[] columns, String selection,
			String[] selectionArgs, String order) {
		// Opens its own readable database and closes it before returning, independent of any write
		// transaction.
		db = helper.getReadableDatabase();
		final Cursor c = db.query("folders", columns, selection, selectionArgs, null,
				null, order);
		Vector<MapFile> folders = new Vector<MapFile>();

		if (c.moveToFirst()) {
			do {
				try {
					// Indexes follow folderColumns: 0 _id, 1 title, 2 date, 3 lastEdited, 4
					// parentFolder. A row whose dates cannot be parsed is skipped with a stack
					// trace, and the remaining rows are still returned.
					folders.add(new MapFile(c.getString(1),
							DateFormats.parse(c.getString(2)),
							DateFormats.parse(c.getString(3)), c.getInt(0),
							c.getInt(4)));
				} catch (ParseException e) {
					e.printStackTrace();
				}

			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return folders;
	}

	private void deleteIds(List<Integer> list, String tableName) {
		// Builds one DELETE such as "_id IN (?,?,?)" for a list of three ids, binding each id as a
		// string; it relies on a transaction the caller opened.
		StringBuilder filter = new StringBuilder();
		filter.append(BaseColumns._ID);
		filter.append(" IN (");
		appendPlaceholders(filter, list.size());
		filter.append(")");
		String[] ids = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			ids[i] = String.valueOf(list.get(i));
		db.delete(tableName, filter.toString(), ids);
	}

	private void deleteFolderContents(int id) {
		// The recursive query starts at the given folder and walks parentFolder links down to
		// every nested folder; the condition parentFolder != _id stops a folder that lists itself
		// as parent from being expanded again. For each map in those folders it returns the map's
		// thumbnail path and id.
		Cursor c = db
				.rawQuery(
						"WITH RECURSIVE folders_in_folder(_id, parentFolder) AS ( "
								+ "SELECT _id, parentFolder FROM folders "
								+ "WHERE _id = ? "
								+ "UNION ALL "
								+ "SELECT folders._id, folders.parentFolder "
								+ "FROM folders_in_folder, folders "
								+ "WHERE folders.parentFolder != folders._id "
								+ "AND folders.parentFolder = folders_in_folder._id) "
								+ "SELECT mindmaps1.thumbnailPath, mindmaps1._id FROM folders_in_folder "
								+ "INNER JOIN mindmaps1 ON folders_in_folder._id = mindmaps1.folderId",
						new String[] { String.valueOf(id) });

		if (c.moveToFirst()) {
			ArrayList<Integer> mapIds = new ArrayList<>();
			do {
				// Only files are removed here: each map's thumbnail first, then, through
				// deleteMapImages, the image files of all its nodes.
				FileUtils.deleteFile(c.getString(0));
				mapIds.add(c.getInt(1));
			} while (c.moveToNext());
			deleteMapImages(mapIds);
		}
		c.close();
	}

	private void updateIntColumn(int id, int newValue, String tableName,
			String column) {
		// Runs in its own committed transaction. Example: moveMapsToFolder(7, 3) sets folderId to
		// 3 on the mindmaps1 row whose _id matches "7".
		beginWrite();

		StringBuilder idWhereClause = new StringBuilder(BaseColumns._ID);
		idWhereClause.append(" LIKE ?");

		String[] args = { String.valueOf(id) };
		db.update(tableName, intValues(newValue, column),
				idWhereClause.toString(), args);
		commit();
	}

	/**
	 * Opens no transaction; deleteMap and deleteFolder call it between beginWrite and commit.
	 */
	private void deleteById(int id, String tableName) {
		String[] args = { String.valueOf(id) };
		db.delete(tableName, BaseColumns._ID + " LIKE ?", args);
	}

	private void insertNode(int nodeId, int mapId, int parentId, int nodeIndex,
			int color, int nodeType) {
		ContentValues values = nodeValues(nodeId, mapId, parentId, nodeIndex,
				color, nodeType);
		db.insert("nodes", null, values);
	}

	/**
	 * Writes the nodes row under currentMapId, then a TextData, NoteData and ImageData row each
	 * only when its string is non-empty, so an untitled node has no TextData row. title, note and
	 * imgPath are checked with equals and so must not be null.
	 */
	public void saveNodeFields(int nodeId, int parentId, int nodeType,
			String nodeTitle, String note, int index, int color, String imgPath,
			String imgThumbnailPath) {
		insertNode(nodeId, currentMapId, parentId, index, color, nodeType);
		insertText(nodeTitle, nodeId);
		insertNote(note, nodeId);
		insertImage(nodeId, imgPath, imgThumbnailPath);
	}

	private void insertImage(int nodeId, String imgPath, String imgThumbnailPath) {
		if (!imgPath.equals("")) {
			ContentValues values = imageValues(nodeId, imgPath, imgThumbnailPath);
			db.insert("ImageData", null, values);
		}
	}

	/**
	 * The node's data goes to copyNodeImages before its image paths are read and stored with the
	 * new id and parent.
	 */
	private void saveNode(Context context, MindMapNode node, int newId, int newParent,
			int index) {
		MindMapNodeData data = MindMapNodeData.fromNode(node);
		NodeImageHelper.copyNodeImages(
				ImageFileManager.getInstance(context), data);
		saveNodeFields(newId, newParent,
				data.getType(), data.getTitle(),
				data.getNote(), index,
				data.getColor(),
				data.getImagePath(),
				data.getThumbnailPath());
	}

	/**
	 * Deletes the file named in column 0 of every row, then closes the cursor.
	 */
	private void deleteImagePaths(Cursor c) {
		if (c.moveToFirst()) {
			do {
	            FileUtils.deleteFile(c.getString(0));
            } while(c.moveToNext());
		}
		c.close();
	}

	/**
	 * Writes length placeholders separated by commas: length 3 gives "?,?,?". Lengths 0 and 1 both
	 * give a single "?".
	 */
	private void appendPlaceholders(StringBuilder where, int length) {
		where.append("?");
        for (int i = 1; i < length; i++)
            where.append(",?");
    }

	/**
	 * Same as updateIntColumn, but one UPDATE covers every id in the list, inside its own
	 * committed transaction.
	 */
	private void updateIdsColumn(List<Integer> ids, int newValue, String tableName,
			String column) {
		beginWrite();

		StringBuilder whereClause = new StringBuilder();
		whereClause.append(BaseColumns._ID);
		whereClause.append(" IN (");
		appendPlaceholders(whereClause, ids.size());
		whereClause.append(")");

		String[] args = new String[ids.size()];
		for (int i = 0; i < ids.size(); i++)
			args[i] = String.valueOf(ids.get(i));

		db.update(tableName, intValues(newValue, column),
				whereClause.toString(), args);
		commit();
	}

	/**
	 * The sibling index is stored as numberInStack and the color as colorType. updateNode reuses
	 * these values, so an update also rewrites _id with the same value.
	 */
	private ContentValues nodeValues(int nodeId, int mapId, int parentId,
			int nodeIndex, int color, int nodeType) {
		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, nodeId);
		values.put("mapId", mapId);
		values.put("numberInStack", nodeIndex);
		values.put("parentId", parentId);
		values.put("nodeType", nodeType);
		values.put("colorType", color);
		return values;
	}

	private ContentValues intValues(int value, String columnName) {
		ContentValues values = new ContentValues();
		values.put(columnName, value);
		return values;
	}

	private ContentValues imageValues(int id, String imgPath, String imgThumbnailPath) {
		ContentValues values = new ContentValues();
		values.put("nodeId", id);
		values.put("imagePath", imgPath);
		values.put("thumbnailPath", imgThumbnailPath);
		return values;
	}
	
	/**
	 * Depth-first: each child takes nextId("nodes") and is inserted before its own children, so
	 * ids rise in pre-order. Example with root 10, children A and B, and A1 under A: A=11, A1=12,
	 * B=13. A parent's id is therefore always below its descendants', which lets loadMapTree,
	 * reading by ascending _id, find each parent already built.
	 */
	private void saveChildNodes(Context context, MindMapNode parent, int parentId) {
		int index = 0;
		// index counts siblings from 0 and becomes each child's numberInStack.
		for (int i = 0; i < parent.children.size(); i++) {
			MindMapNode child = (MindMapNode) parent.children.get(i);
			int newId = nextId("nodes");
			saveNode(context, child, newId, parentId, index++);
			if (child.hasChildren())
				saveChildNodes(context, child, newId);
		}
	}

	/**
	 * Column 0 is the image path and column 1 the thumbnail path; both files are deleted for each
	 * row.
	 */
	private void deleteImageAndThumbnails(Cursor c) {
		if (c.moveToFirst()) {
			do {
				FileUtils.deleteFile(c.getString(0));
				FileUtils.deleteFile(c.getString(1));
			} while (c.moveToNext());
		}
		c.close();
	}

	private void insertText(String text, int nodeId) {
		if (!text.equals("")) {
			ContentValues values = textValues(text, nodeId);
			db.insert("TextData", null, values);
		}
	}

	private ContentValues textValues(String title, int nodeId) {
		ContentValues values = new ContentValues();
		values.put("nodeId", nodeId);
		values.put("title", title);
		return values;
	}
	private void updateNode(int nodeId, int mapId, int parentId, int nodeIndex,
			int color, int nodeType) {
		ContentValues values = nodeValues(nodeId, mapId, parentId, nodeIndex,
				color, nodeType);
		String[] args = { String.valueOf(nodeId) };
		db.update("nodes", values, BaseColumns._ID + " LIKE ?", args);
	}

	/**
	 * With an existing row, a non-empty path updates it and an empty path deletes it. Without one,
	 * insertImage adds a row only for a non-empty path. saveText and saveNote follow the same
	 * three cases.
	 */
	private void saveImage(int nodeId, String imgPath, String imgThumbnailPath) {
		if (recordExists("ImageData", "nodeId", nodeId)) {
			if (!imgPath.equals(""))
				updateImage(nodeId, imgPath, imgThumbnailPath);
			else
				deleteImage(nodeId);
		} else {
			insertImage(nodeId, imgPath, imgThumbnailPath);
		}
	}

	private void updateImage(int nodeId, String imgPath, String imgThumbnailPath) {
		ContentValues values = imageValues(nodeId, imgPath, imgThumbnailPath);
		String[] args = { String.valueOf(nodeId) };
		db.update("ImageData", values, "nodeId LIKE ?", args);
	}

	private void updateNote(String note, int nodeId) {
		ContentValues values = noteValues(note, nodeId);
		String[] args = { String.valueOf(nodeId) };
		db.update("NoteData", values, "nodeId LIKE ?", args);
	}

	private void deleteImage(int id) {
		String[] args = { String.valueOf(id) };
		db.delete("ImageData", "nodeId LIKE ?", args);

	}

	/**
	 * Looks up the thumbnailPath of every listed map and deletes those files; the map rows stay
	 * for deleteIds.
	 */
	private void deleteThumbnails(List<Integer> mapIds) {
		String[] columns = { "thumbnailPath" };

		StringBuilder idWhereClause = new StringBuilder();
		idWhereClause.append(BaseColumns._ID);
		idWhereClause.append(" IN (");
		appendPlaceholders(idWhereClause, mapIds.size());
		idWhereClause.append(")");

		String[] mapIdArray = new String[mapIds.size()];
		for (int i = 0; i < mapIds.size(); i++)
			mapIdArray[i] = String.valueOf(mapIds.get(i));

		Cursor c = db.query("mindmaps1", columns,
				idWhereClause.toString(), mapIdArray, null, null, null);
		deleteImagePaths(c);
	}

	private void updateText(String text, int id) {
		ContentValues values = textValues(text, id);
		String[] args = { String.valueOf(id) };
		db.update("TextData", values, "nodeId LIKE ?", args);
	}

	private void insertNote(String note, int id) {
		if (!note.equals("")) {
			ContentValues values = noteValues(note, id);
			db.insert("NoteData", null, values);
		}
	}

	/**
	 * Joins nodes to ImageData to collect every image and thumbnail path in the listed maps, then
	 * deletes the files. ImageData rows are left in place.
	 */
	private void deleteMapImages(List<Integer> mapIds) {
		StringBuilder filter = new StringBuilder();
		filter.append("SELECT imagePath, thumbnailPath ");
		filter.append("FROM nodes INNER JOIN ImageData ON ");
		filter.append("nodes._id=ImageData.nodeId ");
		filter.append("WHERE nodes.mapId");
		filter.append(" IN (");
		appendPlaceholders(filter, mapIds.size());
		filter.append(")");
		String[] args = new String[mapIds.size()];
		for (int i = 0; i < mapIds.size(); i++)
			args[i] = String.valueOf(mapIds.get(i));

		Cursor c = db.rawQuery(filter.toString(), args);
		deleteImageAndThumbnails(c);
	}

	private ContentValues noteValues(String note, int id) {
		ContentValues values = new ContentValues();
		values.put("nodeId", id);
		values.put("note", note);
		return values;
	}

	private void deleteNode(int id) {
		String[] select = { String.valueOf(id) };
		db.delete("nodes", "_id LIKE ?", select);
	}

	private void deleteText(int id) {
		String[] select = { String.valueOf(id) };
		db.delete("TextData", "nodeId LIKE ?", select);
	}

	private void saveText(String text, int nodeId) {
		if (recordExists("TextData", "nodeId", nodeId)) {
			if (!text.equals(""))
				updateText(text, nodeId);
			else
				deleteText(nodeId);
		} else {
			insertText(text, nodeId);
		}
	}

	private void deleteNote(int id) {
		String[] args = { String.valueOf(id) };
		db.delete("NoteData", "nodeId LIKE ?", args);
	}

	private void saveNote(String note, int nodeId) {
		if (recordExists("NoteData", "nodeId", nodeId)) {
			if (!note.equals(""))
				updateNote(note, nodeId);
			else
				deleteNote(nodeId);
		} else {
			insertNote(note, nodeId);
		}
	}

	/**
	 * The order here fixes the column indexes that queryFolders reads.
	 */
	private String[] folderColumns() {
		return new String[] { BaseColumns._ID, "title", "date",
				"lastEdited", "parentFolder" };
	}

	/**
	 * Written with DateFormats so the loaders' DateFormats.parse can read the value back.
	 */
	private String now() {
		return DateFormats.format(new Date());
	}

	private void deleteMapThumbnails(int mapId) {
		String[] columns = { "thumbnailPath" };
		String[] args = { String.valueOf(mapId) };
		Cursor c = db.query("mindmaps1", columns, BaseColumns._ID
				+ "=?", args, null, null, null);
		deleteImagePaths(c);
	}

	private void deleteMapImages(int mapId) {
		String[] args = { String.valueOf(mapId) };
		Cursor c = db.rawQuery("SELECT imagePath, thumbnailPath "
				+ "FROM nodes INNER JOIN ImageData " + "ON nodes._id=ImageData.nodeId "
				+ "WHERE nodes.mapId=?", args);

		deleteImageAndThumbnails(c);
	}

	/**
	 * 2 sorts by lastEdited newest first, 1 by date newest first, and any other value, including
	 * 0, by title A to Z.
	 */
	private String sortOrder(int order) {
		if (order == 2)
			return "lastEdited DESC";
		else if (order == 1)
			return "date DESC";
		else
			return "title ASC";
	}
	
	/**
	 * Uses the current db without opening a transaction; SQLiteDatabase.insert returns the new row
	 * id, or -1 on error.
	 */
	public long insertDeleteImage(String imgPath){
		ContentValues values = new ContentValues();
		values.put("imagePath", imgPath);
		return db.insert("DeleteImageData", null, values);
	}
	
	public MapFile createFolder(String name, int folderId) {
		return insertFolderRecord(name, now(), folderId);
	}

	public MapInfo createClipboardMap(Context context, MindMapNode clipboardNode,
			int folderId) {
		// An empty root title falls back to the clipboard_content_title string resource.
		String title = (!clipboardNode.getTitle().equals("")) ? clipboardNode
				.getTitle() : context.getResources().getString(
				R.string.clipboard_content_title);
		// createMap commits the map row in its own transaction and sets currentMapId before the
		// node transaction below starts.
		MapInfo mapInfo = createMap(title, now(), folderId);
		// save new MindMap to SQL
		beginWrite();
		int parentId = nextId("nodes");
		// The root node is stored with parentId equal to its own id. updateNodeRecord and
		// insertNodeRecord store the root the same way.
		saveNode(context, clipboardNode, parentId, parentId, 0);
		saveChildNodes(context, clipboardNode, parentId);
		commit();

		return mapInfo;
	}

	/**
	 * rollbackIfOpen ends any open transaction without marking it successful, so its changes are
	 * discarded before the close.
	 */
	public void close() {
		if (db != null && db.isOpen()) {
			rollbackIfOpen();
			db.close();
		}
	}

	public MapInfo createMapFromTemplate(Theme theme, String name, int folderId) {
		return createMapWithNode(theme, name, now(), folderId);
	}

	public MapInfo createMapWithNode(Theme theme, String name, String date,
			int folderId) {
		// createMap sets currentMapId, which saveNodeRecord relies on to attach the single
		// root node, titled with the map name.
		MapInfo mapInfo = createMap(name, date, folderId);

		// create initial node
		MindMapNode node = new MindMapNode(null, theme);
		MindMapNodeData.createEmpty().applyTo(node);
		node.setRenderer(new CircleNode(null, node));
		node.setTitle(name);
		node.setIsRoot(true);
		saveNodeRecord(node);

		return mapInfo;
	}

	/**
	 * textFilter is bound straight into LIKE, so the caller supplies any wildcards, for example
	 * "%plan%".
	 */
	Vector<MapInfo> loadMaps(int folderId, int order, String textFilter) {
		db = helper.getReadableDatabase();
		final String[] columns = { BaseColumns._ID, "title", "date",
				"lastEdited", "folderId", "thumbnailPath" };

		String whereClause = "folderId LIKE ? ";
		String[] whereArgs = { String.valueOf(folderId) };
		if (textFilter != null) {
			whereClause += " AND title LIKE ?";
			whereArgs = new String[] { String.valueOf(folderId), textFilter };
		}

		boolean parseError = false;
		final String sortOrder = sortOrder(order);
		Cursor c = db.query("mindmaps1", columns, whereClause, whereArgs, null,
				null, sortOrder);
		Vector<MapInfo> maps = new Vector<MapInfo>();

		// Column indexes follow the columns array: 0 _id, 1 title, 2 date, 3 lastEdited, 4
		// folderId, 5 thumbnailPath. MapInfo receives date (2) before lastEdited (3).
		if (c.moveToFirst()) {
			do {
				try {
					maps.add(new MapInfo(c.getString(1),
							DateFormats.parse(c.getString(2)),
							DateFormats.parse(c.getString(3)), c.getInt(0),
							c.getInt(4), c.getString(5)));
				} catch (ParseException e) {
					parseError = true;
					// touchMap rewrites both dates of the failing row with the current time, so
					// the retry below can parse them.
					touchMap(c.getInt(0));
				}

			} while (c.moveToNext());
		}
		c.close();
		db.close();

		// If an exception was encountered, then the map's date and last edited
		// dates
		// were corrupted. They have been reset with the current date above. Now
		// try again recursively as this should succeed with the current date.
		if (parseError) {
			maps.clear();
			return loadMaps(folderId, order, textFilter);
		}

		return maps;
	}

	/**
	 * Placeholders and args are filled in the same order: folder, then filter, then exclusions.
	 * Example: folder 0, filter "%a%", excluded [4, 5] gives "parentFolder LIKE ? AND _id NOT LIKE
	 * -1 AND title LIKE ? AND _id NOT IN (?,?)" with args "0", "%a%", "4", "5".
	 */
	public Vector<MapFile> loadFolders(int folderId, int order,
			String textFilter, ArrayList<Integer> excludedFolderIds) {
		int argLength = excludedFolderIds == null ? 0 : excludedFolderIds
				.size();
		// One slot for the parent folder, one per excluded id, and one more when a text filter is
		// given.
		String[] args = new String[1 + argLength + (textFilter == null ? 0 : 1)];
		StringBuilder whereClause = new StringBuilder();
		whereClause.append("parentFolder LIKE ?");
		whereClause.append(" AND ");
		// Keeps the folder with id -1, which deleteFolder and deleteFolders refuse to remove, out
		// of every listing.
		whereClause.append(BaseColumns._ID + " NOT LIKE -1");
		
		int index = 0;
		args[index++] = String.valueOf(folderId);
		if (textFilter != null) {
			whereClause.append(" AND ");
			whereClause.append("title LIKE ?");
			args[index++] = textFilter;
		}

		if (excludedFolderIds != null && excludedFolderIds.size() > 0) {
			whereClause.append(" AND ");
			whereClause.append(BaseColumns._ID);
			whereClause.append(" NOT IN (");
			appendPlaceholders(whereClause, excludedFolderIds.size());
			whereClause.append(")");
			for (int i = 0; i < excludedFolderIds.size(); i++)
				args[index++] = String.valueOf(excludedFolderIds.get(i));
		}

		final String[] columns = folderColumns();

		return queryFolders(columns, whereClause.toString(), args, sortOrder(order));
	}

	public void open() {
		db = helper.getReadableDatabase();
	}

	/**
	 * Sets both the creation and the last-edited date to the current time, in its own committed
	 * transaction.
	 */
	public void touchMap(int id) {
		beginWrite();

		ContentValues values = new ContentValues();
		values.put("lastEdited", now());
		values.put("date", now());
		String[] args = { String.valueOf(id) };
		db.update("mindmaps1", values, "_id LIKE ?", args);

		commit();
	}

	public void moveMapsToFolder(int mapId, int folderId) {
		updateIntColumn(mapId, folderId, "mindmaps1", "folderId");
	}

	public void deleteDeleteImage(long id) {
		String where = "_id LIKE ?";
		String[] whereArgs = {String.valueOf(id)};
		db.delete("DeleteImageData", where, whereArgs);
	}
	
	/**
	 * Stores the title and parent from item and stamps lastEdited with the current time; the
	 * creation date is left unchanged.
	 */
	public void updateFolder(MapFile item) {
		beginWrite();

		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("lastEdited", now());
		values.put("parentFolder", item.getParentFolderId());
		String[] args = { String.valueOf(item.getId()) };
		db.update("folders", values, "_id LIKE ?", args);

		commit();
	}

	/**
	 * Rebuilds the tree of currentMapId from nodes joined with its text, image and note rows,
	 * ordered by ascending _id. The first row becomes the root through createRoot. Each later row
	 * is attached to the node built for its parentId.
	 */
	public void loadMapTree(MindMapController controller) {
		db = helper.getReadableDatabase();
		// load nodes with matching mapId
		Cursor c = db
				.rawQuery(
						"SELECT * FROM nodes left outer join TextData ON nodes._id=TextData.nodeId "
								+ "left outer join ImageData ON nodes._id=ImageData.nodeId "
								+ "left outer join NoteData ON nodes._id=NoteData.nodeId "
								+ "WHERE nodes.mapId=?"
								+ "ORDER BY nodes._id ASC",
						new String[] { String.valueOf(currentMapId) });
		c.moveToFirst();
		// insert nodes
		SparseArray<MindMapNode> nodeArray = new SparseArray<MindMapNode>();
		boolean rootAdded = false;
		// first line should be parent node
		do {
			MindMapNodeData data = MindMapNodeData.fromCursor(c);
			if (!rootAdded) {
				MindMapNode parent = controller.createRoot(data);
				// The tag holds the database row id, which updateNodeRecord, deleteNodeRecord and
				// insertNodeRecord later use to address the row.
				parent.setTag(data.getId());
				nodeArray.append(data.getId(), parent);
				rootAdded = true;
			} else {
				// SparseArray.get returns null when no node was built for that parentId; that null
				// is passed on to insertNode.
				MindMapNode parent = nodeArray.get(data.getParentId());
				MindMapNode child = controller.insertNode(parent, data,
						c.getInt(4), false);
				// A child that insertNode does not return is not registered, so rows naming it as
				// parent find no node.
				if (child != null) {
					child.setTag(data.getId());
					nodeArray.append(data.getId(), child);
				}
			}
		} while (c.moveToNext());
		c.close();
		db.close();

		// force refresh
		controller.loadInBackground();
		controller.refreshAll();
	}

	/**
	 * Stores the name and thumbnail path from item and stamps lastEdited with the current time.
	 */
	public void updateMap(MapInfo item) {
		beginWrite();

		ContentValues values = new ContentValues();
		values.put("title", item.getName());
		values.put("lastEdited", now());
		values.put("thumbnailPath", item.getThumbnailPath());
		String[] args = { String.valueOf(item.getId()) };

		db.update("mindmaps1", values, "_id LIKE ?", args);

		commit();
	}

	/**
	 * Wraps insertNodeRecord in its own committed transaction; the node receives its new id as its
	 * tag.
	 */
	public void saveNodeRecord(MindMapNode node) {
		beginWrite();
		insertNodeRecord(node);
		commit();
	}

	/**
	 * Deletes only the nodes row, through the current db with no transaction of its own; TextData,
	 * NoteData and ImageData rows are not touched here.
	 */
	public void deleteNodeRecord(MindMapNode node) {
		deleteNode(node.getTag());
	}

	public void updateNodeRecord(MindMapNode node) {
		// The root stores its own id as parentId, matching how insertNodeRecord and
		// createClipboardMap write it.
		int parentId = (node.isRoot) ? node.getTag() : node.parent.getTag();
		// save node changes
		updateNode(node.getTag(), currentMapId, parentId, node.getIndex(),
				node.getColor(), node.getType());
		saveText(node.getTitle(), node.getTag());
		saveNote(node.getNote(), node.getTag());
		saveImage(node.getTag(), node.getImagePath(), node.getThumbnailPath());
	}

	/**
	 * The file lookups query nodes, ImageData and mindmaps1, so they run before the mindmaps1 rows
	 * are deleted, all in one transaction.
	 */
	public void deleteMaps(List<Integer> mapIds) {
		beginWrite();
		// delete records in database
		deleteMapImages(mapIds);
		deleteThumbnails(mapIds);
		deleteIds(mapIds, "mindmaps1");
		commit();
	}

	public void moveMapsToFolderIds(Vector<Integer> mapIds, int folderId) {
		updateIdsColumn(mapIds, folderId, "mindmaps1", "folderId");
	}

	public boolean recordExists(String table, String key, int id) {
		// table and key are joined into the SQL text, so they must be table and column names; only
		// id is bound as an argument.
		String query = "SELECT * FROM " + table + " WHERE " + key + " =?";
		Cursor c = db.rawQuery(query, new String[] { String.valueOf(id) });
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	public int nextId(String table) {
		// An aggregate returns one row even on an empty table, where MAX is NULL. Example: a
		// largest _id of 41 gives 42.
		Cursor cursor = db.rawQuery("SELECT MAX(_id) AS _id FROM " + table,
				null);
		int id = 0;
		if (cursor.moveToFirst())
			id = cursor.getInt(0) + 1;
		cursor.close();
		return id;
	}

	/**
	 * insertMapRecord sets currentMapId, so node saves that follow attach to this map.
	 */
	public MapInfo createMap(String name, String date, int folderId) {
		beginWrite();
		MapInfo map = insertMapRecord(name, date, folderId);
		commit();
		return map;
	}

	public void rollbackIfOpen() {
		// Ends the transaction without setTransactionSuccessful, so its changes are rolled back.
		if (db.inTransaction())
			db.endTransaction();
	}

	/**
	 * Deletes node image files, then the map thumbnail, then the map row, in one transaction.
	 */
	public void deleteMap(int mapId) {
		beginWrite();
		deleteMapImages(mapId);
		deleteMapThumbnails(mapId);
		deleteById(mapId, "mindmaps1");
		commit();
	}

	public void moveFoldersToFolder(int folderId, int parentFolderId) {
		updateIntColumn(folderId, parentFolderId, "folders", "parentFolder");
	}

	public void deleteFolders(List<Integer> folderIds) {
		// The check runs before any transaction opens, so a list that contains -1 changes nothing.
		if (folderIds.contains(-1))
			throw new RuntimeException("Trying to delete ROOT folder!");

		beginWrite();
		// Files in each folder and its subfolders are deleted first; then one statement removes
		// the listed folder rows.
		for (int id : folderIds)
			deleteFolderContents(id);
		deleteIds(folderIds, "folders");
		commit();
	}

	public void deleteFolder(int folderId) {
		if (folderId == -1)
			throw new RuntimeException("Trying to delete ROOT folder!");

		beginWrite();
		deleteFolderContents(folderId);
		deleteById(folderId, "folders");
		commit();
	}

	public void moveFolderIds(Vector<Integer> folderIds, int folderId) {
		updateIdsColumn(folderIds, folderId, "folders", "parentFolder");
	}

	// insertion
	public void insertNodeRecord(MindMapNode node) {
		// insert new node
		int newId = nextId("nodes");
		node.setTag(newId);
		// A root or parentless node stores its own id as parent. Otherwise the parent's tag must
		// already hold its row id, set by loadMapTree or an earlier insert.
		int parentId = (node.isRoot || node.parent == null) ? node.getTag() : node.parent
				.getTag();

		// save node changes
		saveNodeFields(node.getTag(), parentId, node.getType(),
				node.getTitle(), node.getNote(), node.getIndex(),
				node.getColor(),
				node.getImagePath(),
				node.getThumbnailPath());
	}

	public void setCurrentMapId(int id) {
		currentMapId = id;
	}

	public void beginWrite() {
		// Each write starts on a freshly opened writable database, because commit closes the
		// previous one.
		db = helper.getWritableDatabase();
		db.beginTransaction();
	}

	public void commit() {
		db.setTransactionSuccessful();
		db.endTransaction();
		// Closing here leaves db closed, so helpers that use db directly need open or beginWrite
		// first.
		db.close();
	}

	public MapFile insertFolderRecord(String name, String createdDate, int parentId) {
		beginWrite();

		int _id = nextId("folders");
		String date = now();

		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, _id);
		values.put("title", name);
		values.put("date", date);
		values.put("lastEdited", date);
		values.put("parentFolder", parentId);

		// The row stores now() as both dates, while the returned MapFile uses createdDate.
		db.insert("folders", null, values);

		commit();
		// Stays null when createdDate cannot be parsed, although the folder row has already been
		// committed.
		MapFile file = null;
		try {
			file = new MapFile(name, DateFormats.parse(createdDate),
					DateFormats.parse(createdDate), _id, parentId);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return file;
	}

	public Vector<String> getDeleteImagePaths(){
		// Opens a readable database and closes it afterwards; close also rolls back any
		// transaction still open on db.
		open();
		Cursor c = db.rawQuery("select * from DeleteImageData", null);
		Vector<String> imagePaths = new Vector<String>();
		if(c.moveToFirst()){
			do{
				imagePaths.add(c.getString(c.getColumnIndex("imagePath")));
			}while(c.moveToNext());
		}
		c.close();
		close();
		return imagePaths;
	}
	
	/**
	 * Clears the DeleteImageData table.
	 */
	public void clearDeleteImages(){
		// Runs in its own committed transaction.
		beginWrite();
		db.execSQL("delete from DeleteImageData");
		commit();
	}

	public MapInfo insertMapRecord(String name, String createdDate, int folderId) {
		// Opens no transaction itself; createMap wraps it in one.
		int _id = nextId("mindmaps1");

		ContentValues values = new ContentValues();
		values.put(BaseColumns._ID, _id);
		values.put("title", name);
		values.put("date", createdDate);
		values.put("lastEdited", now());
		values.put("folderId", folderId);

		db.insert("mindmaps1", null, values);
		// Later node writes and loadMapTree use this map until setCurrentMapId changes it.
		currentMapId = _id;

		MapInfo mapInfo = null;
		try {
			// The returned MapInfo takes createdDate for both dates, -1 as folder and a null
			// thumbnail, whatever folderId was stored. A date that cannot be parsed returns null
			// after the row is inserted.
			mapInfo = new MapInfo(name, DateFormats.parse(createdDate),
					DateFormats.parse(createdDate), _id, -1, null);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return mapInfo;
	}
}
