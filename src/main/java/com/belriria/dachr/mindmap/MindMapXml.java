/*
 * Exports a mind map tree to a .mm XML file and imports such a file into a MindMapStore. Export
 * walks the controller's tree from the root, writing a map element with nested node elements that
 * carry position, colours, text and an HTML note. Import runs a fresh MapParser: it opens a store
 * write, inserts a map record, then reads node elements in document order, saving each node with
 * its parent id and sibling index before descending into its children. The write is committed at
 * the end unless the transaction was cancelled, and on any exception the partly inserted map is
 * deleted.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MindMapXml {

    public static MapInfo parseMap(InputStream in, MindMapStore store, Context context, String title, int folderId, CancellableTransaction transaction) {
        // A new MapParser is made per call because it keeps mapId between steps; the result is
        // null when parsing fails.
        return new MapParser().parse(in, store, context, title, folderId, transaction);
    }

    /**
     * Save a map as a .mm file
     *
     * @param context     context to gain access to resources
     * @param controller  controller to access the tree
     * @param fileName  filename of the exported map
     * @return the exported map file, or null when it could not be written
     */
    public static File saveMap(Context context, MindMapController controller, String fileName) {
        // The export file name is the given name with ".mm" appended, placed where
        // FileUtils.getExportFile decides.
        File outFile = FileUtils.getExportFile(context, fileName + ".mm");
        try (FileOutputStream fos = new FileOutputStream(outFile)) {
            // The whole document is built as a String first; getBytes encodes it with the platform
            // default charset.
            fos.write(MindMapXml.serialize(controller, context).getBytes());
        } catch (IOException e) {

            e.printStackTrace();
            return null;
        }
        return outFile;
    }

    private static String colorToHex(int color) {
        // The mask drops the alpha byte and the format prints six uppercase hex digits, e.g.
        // 0xFF3366CC becomes #3366CC.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    private static String serialize(MindMapController controller, Context context) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startTag("", "map");
            serializer.attribute("", "version", "1.0.1");
            writeNode(controller.getRoot(), serializer, context);

            serializer.endTag("", "map");
            // endDocument closes any open tags and flushes the serializer into writer before
            // writer is read.
            serializer.endDocument();

        } catch (Exception e) {
            // Wrapped as unchecked, so a serialization failure propagates out of saveMap instead
            // of reaching its IOException catch.
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    private static void writeNodeColors(MindMapNode node, XmlSerializer serializer) throws IOException {
        // For a regular node (type 0) we write the colours
        if (node.getType() == 0) {
            //MindMapNode Bcolor and Color
            serializer.attribute("", "BACKGROUND_COLOR", MindMapXml.colorToHex(node.getFillColor()));
            // The text colour comes from the renderer's text paint, so type 0 nodes need a
            // NodeView renderer here.
            NodeView view = ((NodeView) node.getRenderer());
            serializer.attribute("", "COLOR", colorToHex(view.getTextPaint().getColor()));
        }
    }

    private static void writeNode(MindMapNode node, XmlSerializer serializer, Context context) throws IOException {
        serializer.startTag("", "node");
        // We only care about positions of first children
        if (node.getDepth() == 1) {
            // Direction 0 is written as left; any other value is written as right.
            String position = node.getDirection() == 0 ? "left" : "right";
            serializer.attribute("", "POSITION", position);
        }
        writeNodeColors(node, serializer);
        writeText(node, serializer, context);

        writeNote(node, serializer);

        // Loop through children
        for (int i = 0; i < node.children.size(); i++) {
            // Recursing inside the open node tag nests each child in its parent and keeps the
            // sibling order of node.children.
            writeNode((MindMapNode) node.children.get(i), serializer, context);
        }
        serializer.endTag("", "node");
    }

    private static void writeNote(MindMapNode node, XmlSerializer serializer) throws IOException {
        // An empty note writes nothing; otherwise the note becomes richcontent TYPE NOTE wrapping
        // html, head, body and p, which is the shape parseRichContent reads back through its p
        // element.
        if (!node.getNote().equals("")) {
            // Write the note as html
            serializer.startTag("", "richcontent");
            serializer.attribute("", "TYPE", "NOTE");
            serializer.startTag("", "html");
            serializer.startTag("", "head");
            serializer.endTag("", "head");
            serializer.startTag("", "body");
            serializer.startTag("", "p");
            serializer.text(node.getNote());
            serializer.endTag("", "p");
            serializer.endTag("", "body");
            serializer.endTag("", "html");
            serializer.endTag("", "richcontent");
        }
    }

    private static void writeText(MindMapNode node, XmlSerializer serializer, Context context) throws IOException {
        // Type 0 is a regular node, type 1 an image node
        if (node.getType() == 0) {
            serializer.attribute("", "TEXT", node.getTitle());
        } else if (node.getType() == 1) {
            //Write a text equivalent for the image to the file
            String imageText = context.getResources().getString(R.string.image_as_text);
            // Nodes of any type other than 0 or 1 get no TEXT attribute, so on import they would
            // take the unknown_content string as title.
            serializer.attribute("", "TEXT", imageText);
        }
    }

    /**
     * Holds one import's state; mapId links parseRoot, which sets it, to parse, which uses it to
     * undo a failed import.
     */
    private static class MapParser {
        private final int initialIndex = -1;
        // We don't use namespaces
        private final String namespace = null;
        /**
         * Stays -1 until a map record exists, so parse deletes nothing when it fails before the
         * insert.
         */
        private int mapId = -1;
        private final int initialDepth = -1;

        private MapInfo parseRoot(XmlPullParser parser, MindMapStore store, Context context, String title, int folderId, CancellableTransaction transaction) throws IOException, XmlPullParserException {
            // The write is opened before the map record is inserted, so the record and every node
            // go into the same write that is committed or rolled back below.
            store.beginWrite();
            MapInfo result = store.insertMapRecord(title, DateFormats.format(new java.util.Date()), folderId);
            store.setCurrentMapId(result.getId());
            // Set before parsing so parse can delete the map if an exception follows. The inserted
            // record's getId value serves as the map id.
            mapId = result.getId();
            this.parseSiblings(context, parser, store, transaction);

            // parseNode returns early once cancelled, and here the open write is rolled back
            // instead of committed; the record is still returned.
            if (transaction.isTransactionCancelled()) {
                store.rollbackIfOpen();
            } else {
                store.commit();
            }
            return result;
        }

        private void parseNode(Context context, XmlPullParser parser, MindMapStore store, int parentId, int indexOfSibling, CancellableTransaction transaction) throws IOException, XmlPullParserException {
            if (transaction.isTransactionCancelled()) {
                return;
            }

            parser.require(XmlPullParser.START_TAG, this.namespace, "node");
            // The id is taken before children are read so they can store it as their parent id.
            int nodeId = store.nextId("nodes");
            MindMapNodeData data = MindMapNodeData.createEmpty();
            String nodeText = parser.getAttributeValue(this.namespace, "TEXT");
            // A node without TEXT gets the localized unknown_content string as title.
            nodeText = nodeText == null ? context.getString(R.string.unknown_content) : nodeText;
            data.setTitle(nodeText);

            // A root node is its own parent
            int pId = parentId == -1 ? nodeId : parentId;

            // Reads this node's own non-node children: richcontent fills data and any other
            // element is skipped whole. The loop stops at the first child node start tag or at
            // this node's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                boolean isNode = name.equals("node");
                if(isNode) {
                    break;
                }
                boolean isRichContent = name.equals("richcontent");
                if (isRichContent) {
                    parseRichContent(parser, data);
                } else {
                    FileTypeDetector.skip(parser);
                }
            }
            // The node is saved before its children, so each child's parent id already exists in
            // the store.
            store.saveNodeFields(nodeId, pId, data.getType(), data.getTitle(), data.getNote(), indexOfSibling, data.getColor(),
                    data.getImagePath(), data.getThumbnailPath());

            boolean isNode = parser.getName().equals("node");
            // Only a stop on a child node start tag leads into parseChildren; a stop on this
            // node's end tag means it has no children.
            if (isNode && parser.getEventType() == XmlPullParser.START_TAG) {
                this.parseChildren(context, parser, store, nodeId, transaction);
            }
            // Leaves the parser on an END_TAG so the caller's loop resumes after this node.
            while (parser.getEventType() != XmlPullParser.END_TAG) {
                parser.next();
            }
        }

        private void parseChildren(Context context, XmlPullParser parser, MindMapStore store, int parentId, CancellableTransaction transaction) throws IOException, XmlPullParserException {
            // Starts on the first child's START_TAG left by parseNode; node start tags get sibling
            // indices 0, 1, 2 and so on, and the loop ends at the next END_TAG it reaches.
            int indexInSiblings = 0;
            do {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("node")) {
                    this.parseNode(context, parser, store, parentId, indexInSiblings, transaction);
                    indexInSiblings++;
                }
            } while (parser.next() != XmlPullParser.END_TAG);
        }

        private void parseSiblings(Context context, XmlPullParser parser, MindMapStore store, CancellableTransaction transaction) throws IOException, XmlPullParserException {
            // Scans to the end of the document; each node start tag reached here is a top-level
            // node, parsed with parent -1 and index 0, while parseNode consumes its whole subtree.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("node")) {
                    this.parseNode(context, parser, store, -1, 0, transaction);
                }
            }

        }

        private void parseRichContent(XmlPullParser parser, MindMapNodeData data) throws
                IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, this.namespace, "richcontent");
            String type = parser.getAttributeValue(this.namespace, "TYPE");
            // Types other than NOTE are skipped along with their content.
            if (type.equals("NOTE")) {
                // Depth counts open tags below richcontent and reaches 0 at its end tag, e.g.
                // html, head, /head, body, p raises it to 4, then the decrement after the p text
                // leaves 3 for /body, /html and /richcontent.
                int depth = 1;
                while (depth != 0) {
                    switch (parser.next()) {
                        case XmlPullParser.END_TAG:
                            depth--;
                            break;
                        case XmlPullParser.START_TAG:
                            depth++;
                    }
                    if(parser.getEventType() == XmlPullParser.START_TAG &&
                            parser.getName().equals("p")) {
                        String note = FileTypeDetector.readText(parser, "p", namespace);
                        // Surrounding whitespace from the HTML layout is trimmed off the stored
                        // note.
                        data.setNote(note.trim());
                        --depth;
                    }
                }
            } else {
                FileTypeDetector.skip(parser);
            }
        }

        MapInfo parse(InputStream in, MindMapStore store, Context context, String title, int folderId, CancellableTransaction transaction) {
            MapInfo result;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, tag names match the plain strings "node", "richcontent" and
                // "p".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect the document encoding itself.
                parser.setInput(in, null);
                // nextTag moves to the document's first element before parseRoot starts reading
                // siblings.
                parser.nextTag();
                result = this.parseRoot(parser, store, context, title, folderId, transaction);
                store.close();
                return result;
            } catch (Exception e) {
                // Failure path: the store is closed, then the partly written map is removed if its
                // record was already inserted.
                store.close();
                if (mapId != -1) {
                    store.deleteMap(mapId);
                }
                return null;
            } finally {
                try {
                    // The input stream is closed on every path, success or failure.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

}
