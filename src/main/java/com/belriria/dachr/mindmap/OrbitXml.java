/*
 * Exports a mind map to an XML file in the cache export directory and imports such a file back
 * into the store. Saving walks the controller's tree recursively through writeNode and the field
 * writers, and embeds node images as Base64 text. Importing hands the stream to a fresh
 * MindMapXmlParser. The parser reads version, metadata and the element tree inside one store write
 * transaction, saves each node as soon as its fields are read, and writes image files as it goes.
 * A cancelled import deletes those files and rolls back; a failed import deletes the created map
 * and returns null.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes the version "2.0" mind map XML. The document holds a version element, then
 * metadata, then a mindmap element with nested element nodes, and every element carries a children
 * block.
 */
public class OrbitXml {

    /**
     * Returns null when the document cannot be read. The input stream is always closed before
     * returning.
     */
    public static MapInfo parse(InputStream in, MindMapStore store, Context context, int folderId, CancellableTransaction parseTransaction) {
        // Each call gets a fresh parser, because it keeps the created map id and the image file
        // list of one import.
        MindMapXmlParser parser = new MindMapXmlParser();
        return parser.parse(in, store, context, folderId, parseTransaction);
    }

    /**
     * On an IOException the stack trace is printed and null is returned. Serializer errors from
     * toXml are unchecked and do propagate.
     */
    public static File save(Context context, MindMapController mindMapController, String mindMapName) {
        // Example: a map named Plans is written to the cache export directory as Plans.orbit,
        // replacing any earlier file of that name.
        File file = FileUtils.getExportFile(context, mindMapName + ".orbit");

        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // The try-with-resources closes the stream on every path, including the early return
            // in the catch.
            fileOutputStream.write(toXml(mindMapController, context).getBytes());
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return file;
    }

    //------------------------------------------------------------------

    //Serialize
    private static String toXml(MindMapController mindMapController, Context context) {
        // Builds the whole document in memory. Any serializer error is rethrown as a
        // RuntimeException, which the IOException catch in save does not handle.
        XmlSerializer xmlSerializer = Xml.newSerializer();
        // The serializer writes into this buffer, and the finished string is read only after
        // endDocument has flushed it.
        StringWriter writer = new StringWriter();

        try {
            xmlSerializer.setOutput(writer);
            //start DOCUMENT
            xmlSerializer.startDocument("UTF-8", true);

            //VERSION
            xmlSerializer.startTag("", "version");
            // The reader treats exactly "1.0" as legacy and gives such maps a new creation date.
            // This value never triggers that.
            xmlSerializer.text("2.0");
            xmlSerializer.endTag("", "version");

            //start METADATA
            xmlSerializer.startTag("", "metadata");

            //CREATION_DATE
            xmlSerializer.startTag("", "creation-date");
            // Written in the stored pattern; the reader hands this text unparsed to
            // insertMapRecord unless the file says version 1.0.
            xmlSerializer.text(DateFormats.format(mindMapController.getInfo().getCreatedDate()));
            xmlSerializer.endTag("", "creation-date");

            //LAST_EDITED
            xmlSerializer.startTag("", "last-edited");
            // The reader skips this element, so an imported map does not keep its modified date.
            xmlSerializer.text(DateFormats.format(mindMapController.getInfo().getModifiedDate()));
            xmlSerializer.endTag("", "last-edited");

            //TITLE
            xmlSerializer.startTag("", "title");
            // The serializer escapes markup characters such as < and &, and the pull parser
            // unescapes them on reading, so titles come back as written.
            xmlSerializer.text(mindMapController.getInfo().getName());
            xmlSerializer.endTag("", "title");

            //end METADATA
            xmlSerializer.endTag("", "metadata");

            //Mindmap
            xmlSerializer.startTag("", "mindmap");
            // The recursion depth equals the depth of the node tree.
            writeNode(mindMapController.getRoot(), xmlSerializer);
            xmlSerializer.endTag("", "mindmap");

            //end DOCUMENT
            xmlSerializer.endDocument();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return writer.toString();
    }

    //WRITE NODE
    private static void writeNode(MindMapNode node, XmlSerializer xmlSerializer) throws IOException {
        //Begin Element
        xmlSerializer.startTag("", "element");

        //Write node fields
        writeType(node, xmlSerializer);
        // The reader matches field tags by name, so their order among themselves does not matter,
        // except that image must stay after type.
        writeTitle(node, xmlSerializer);
        writeNote(node, xmlSerializer);
        writeColor(node, xmlSerializer);
        // All field tags must come before the children tag. parseElement stops reading fields as
        // soon as it meets that tag.
        writeImage(node, xmlSerializer);
        //Begin Children
        xmlSerializer.startTag("", "children");

        //Recursive call
        for (int i = 0; i < node.children.size(); i++) {
            // Assumes every entry in children is a MindMapNode.
            writeNode((MindMapNode) node.children.get(i), xmlSerializer);
        }

        //End Children
        xmlSerializer.endTag("", "children");
        //End Element
        xmlSerializer.endTag("", "element");
    }

    /**
     * Always written, so an imported node takes its type from the file and not from the empty
     * default.
     */
    private static void writeType(MindMapNode node, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "type");
        // Written as a decimal integer. The reader uses Integer.parseInt, so a non-numeric value
        // would abort the import.
        xmlSerializer.text(String.valueOf(node.getType()));
        xmlSerializer.endTag("", "type");
    }

    //PARSE
    private static class MindMapXmlParser {
        //No namespace in this mindmap
        private final String namespace = null;
        /**
         * -1 has two meanings: "no map created yet" for cleanup, and "no parent" when top-level
         * elements are passed to parseElement.
         */
        private final int rootId = -1;
        /**
         * Stays at rootId until insertMapRecord has returned, so the catch block only deletes a map that
         * exists.
         */
        private int currentId = rootId;
        private final int pendingId = -1;
        /**
         * Image files written during this import. They are deleted if the import is cancelled.
         */
        private ArrayList<String> createdFiles = new ArrayList<String>();

        /**
         * A NumberFormatException from a bad type or color, an XmlPullParserException from a
         * misplaced tag, and the IOException from a broken image all end in the catch below.
         */
        MapInfo parse(InputStream in, MindMapStore store, Context context, int folderId, CancellableTransaction parseTransaction) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, tags match by plain name, and the null namespace given to
                // require matches any namespace.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);

                //move to the first start tag
                parser.nextTag();
                // A cancelled import also returns here with its MapInfo, after parseDocument has
                // rolled back the records.
                return parseDocument(parser, store, context, folderId, parseTransaction);
            } catch (Exception e) {
                //on error, delete created records
                //and reset application state
                store.close();

                // Only a map created by parseMetadata is removed. A failure before that point
                // leaves no record to delete.
                if(currentId != rootId) {
                    store.deleteMap(currentId);
                }

                //nothing to return
                return null;
            } finally {
                try {
                    // A failure to close is only printed and does not change what parse returns.
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The order is fixed: version, then metadata, then mindmap. Any other order makes require
         * throw, and parse returns null.
         */
        private MapInfo parseDocument(XmlPullParser parser, MindMapStore store, Context context, int folderId, CancellableTransaction parseTransaction) throws IOException, XmlPullParserException {
            // Example: <version>2.0</version> gives 2.0, and the legacy flag stays false.
            String version = parseVersion(parser);
            //legacy files differ in the metadata:
            //they get a new creation date
            boolean[] legacyVersion = parseLegacyFlag(version);

            // Opened before insertMapRecord, so that on cancel the map record and all of its nodes are
            // rolled back together.
            store.beginWrite();
            MapInfo info = parseMetadata(parser, store, legacyVersion, folderId);
            // Set before parseMindmap saves any node of this map.
            store.setCurrentMapId(info.getId());
            // Kept so the catch block in parse can delete this map if a later step throws.
            currentId = info.getId();
            // Walks the whole element tree and saves each node as it is read, so the tree is never
            // held in memory as node objects.
            parseMindmap(context, parser, store, parseTransaction);

            // Checked once, after the whole tree has been walked. parseElement returns early once
            // cancelled, so the remaining nodes are not saved. info is returned even after a
            // rollback, so callers must check the transaction themselves.
            if(parseTransaction.isTransactionCancelled()) {
                //on canceled processing, clean up
                //all saved image files of this mindmap
                //and roll back the written records

                //undo file creation
                FileUtils.deleteFiles(createdFiles);

                //remove the written map
                store.rollbackIfOpen();
            } else {
                //store the parsed changes
                store.commit();
            }

            return info;
        }

        /**
         * Expects the parser on the metadata start tag. A missing title or creation-date becomes
         * "", and unknown children, last-edited among them, are skipped.
         */
        private MapInfo parseMetadata(XmlPullParser parser, MindMapStore store, boolean[] legacyVersion, int folderId) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, "metadata");

            String title = "", createdDate = "";

            // Each child handler leaves the parser on the child's own end tag, so the next END_TAG
            // seen here is the one closing metadata.
            while(parser.next() != XmlPullParser.END_TAG) {
                // Whitespace text between the child tags is passed over.
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                // A repeated child overwrites the earlier value, so the last creation-date or
                // title wins.
                switch(name) {
                    case "creation-date":
                        createdDate = parseTextElement(parser, "creation-date");
                        break;
                    case "title":
                        title = parseTextElement(parser, "title");
                        break;
                    default:
                        //skip unused fields
                        skipElement(parser);
                        break;
                }
            }

            // Moves to the mindmap start tag that parseMindmap requires.
            parser.nextTag();

            // For version "1.0" the stored creation date is the time of import, not the date in
            // the file.
            return store.insertMapRecord(title, legacyVersion[0] ? DateFormats.format(new Date()) : createdDate, folderId);
        }

        private String parseVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The version element must be the first tag in the document.
            parser.require(XmlPullParser.START_TAG, namespace, "version");

            String version = parseTextElement(parser, "version");

            // Moves to the metadata start tag.
            parser.nextTag();
            return version;
        }

        /**
         * Leaves the parser on the closing tag, which the callers' loops rely on. An empty element
         * yields "".
         */
        private String parseTextElement(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
            return FileTypeDetector.readText(parser, tag, namespace);
        }

        //Reads <image> with its <imageEncoding> and <imageData> children
        private void parseImage(Context context, XmlPullParser parser, MindMapNodeData nodeData) throws IOException, XmlPullParserException {
            // Both values start empty, so an image block that lacks either child counts as corrupt
            // below. The encoding is only checked for being non-empty; saveNodeImage receives the
            // data alone, and the image and thumbnail paths are read back from nodeData
            // afterwards.
            String imgEncoding = "", imgData = "";
            // The type tag is written before the image tag, so for nodes with an image this
            // overrides the parsed type. resetByType treats 1 as the type that clears title and
            // note.
            nodeData.setType(1);

            // The loop ends on </image>, because each child handler stops on that child's own end
            // tag.
            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                //need both tags and data
                //for create file
                String tagName = parser.getName();
                switch(tagName) {
                    case "imageEncoding":
                        imgEncoding = parseTextElement(parser, "imageEncoding");
                        break;
                    case "imageData":
                        imgData = parseTextElement(parser, "imageData");
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }

            // An IOException here aborts the whole import through the catch block in parse.
            if(imgEncoding.equals("") || imgData.equals("")) {
                //seems corrupted - must be both
                throw new IOException();
            }

            //create file if all is OK
            NodeImageHelper.saveNodeImage(context, nodeData, imgData);
            // Recorded after saving, so that a cancelled import deletes both entries.
            createdFiles.add(nodeData.getThumbnailPath());
            createdFiles.add(nodeData.getImagePath());
        }

        /**
         * Example: a root element R whose children block holds A and then B, with nextId returning
         * 5, 6 and 7, saves R as id 5 with parent 5 and index 0, A as id 6 with parent 5 and index
         * 0, and B as id 7 with parent 5 and index 1.
         */
        private void parseElement(Context context, XmlPullParser parser, MindMapStore store, int parentId, int realIndex, CancellableTransaction parseTransaction) throws IOException, XmlPullParserException {
            // Once cancelled, returns without reading, so no further nodes are saved.
            if(parseTransaction.isTransactionCancelled()) {
                return;
            }

            // Reached only on an element start tag, from parseMindmap or parseChildren.
            parser.require(XmlPullParser.START_TAG, namespace, "element");
            // The id is taken before the fields are read, so a root node can use it as its own
            // parent.
            int id = store.nextId("nodes");
            // Fields that the file leaves out keep the values that createEmpty gives.
            MindMapNodeData nodeData = MindMapNodeData.createEmpty();
            //a root node is its own parent
            if(parentId == -1) {
                parentId = id;
            }

            String tag;
            // Every element must contain a children tag, even an empty one, and writeNode always
            // writes one. Without it this loop would end on the element's closing tag.
            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                tag = parser.getName();
                //stop at <children>
                if(tag.equals("children")) {
                    break;
                }

                // An unknown field tag is skipped whole, nested tags included, so it cannot end
                // this loop early. A repeated field tag overwrites the earlier value.
                switch(tag) {
                    case "type":
                        // An empty <type/> yields an empty string here and fails in the same way
                        // as non-numeric text.
                        nodeData.setType(Integer.parseInt(parseTextElement(parser, "type")));
                        break;
                    case "title":
                        nodeData.setTitle(parseTextElement(parser, "title"));
                        break;
                    case "note":
                        nodeData.setNote(parseTextElement(parser, "note"));
                        break;
                    case "color":
                        // String.valueOf writes a negative colour with a leading minus, which
                        // parseInt reads back, so a value such as -1 survives a round trip.
                        nodeData.setColor(Integer.parseInt(parseTextElement(parser, "color")));
                        break;
                    case "image":
                        parseImage(context, parser, nodeData);
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }

            //insert element after reading its fields
            store.saveNodeFields(id, parentId, nodeData.getType(), nodeData.getTitle(), nodeData.getNote(),
                    realIndex, nodeData.getColor(), nodeData.getImagePath(), nodeData.getThumbnailPath());
            //recursively travel children
            parseChildren(context, parser, store, id, parseTransaction);

            //move past </children> to </element>
            parser.nextTag();
        }

        /**
         * index is each child's 0-based position in document order, and it is stored as the node's
         * index. Returns on the closing tag of children.
         */
        private void parseChildren(Context context, XmlPullParser parser, MindMapStore store, int parentId, CancellableTransaction parseTransaction) throws IOException, XmlPullParserException {
            // Each parseElement returns on its own </element>, so the next END_TAG seen here is
            // the one that closes children.
            int index = 0;
            while(parser.next() != XmlPullParser.END_TAG) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tag = parser.getName();
                if(tag.equals("element")) {
                    parseElement(context, parser, store, parentId, index, parseTransaction);
                    index++;
                }
            }
        }

        /**
         * Runs to the end of the document. Every top-level element is saved as a root with index
         * 0.
         */
        private void parseMindmap(Context context, XmlPullParser parser, MindMapStore store, CancellableTransaction parseTransaction) throws IOException, XmlPullParserException {
            // The parser arrives here through the nextTag at the end of parseMetadata.
            parser.require(XmlPullParser.START_TAG, namespace, "mindmap");

            // Running to END_DOCUMENT instead of stopping at </mindmap> also consumes that closing
            // tag and anything after it.
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                if(parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String tag = parser.getName();
                if(tag.equals("element")) {
                    // Each call starts a new tree, and all of that tree's nodes are saved before
                    // the next top-level element is read.
                    parseElement(context, parser, store, rootId, 0, parseTransaction);
                }
            }
        }

        /**
         * Must be called on a start tag. It leaves the parser on the matching end tag. For
         * example, with <a><b/></a> the depth goes 1, 2, 1, 0.
         */
        private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
            FileTypeDetector.skip(parser);
        }
    }

    //------------------------------------------------------------------
    //WRITE XML TAGS
    private static void writeImage(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        //<image>
        if(!mindMapNode.getImagePath().equals("")) {
            // Written only when the node has an image path. The reader rejects an image with empty
            // encoding or data, so both are always written.
            xmlSerializer.startTag("", "image");
            //<imageEncoding>
            writeImageEncoding(mindMapNode, xmlSerializer);
            //<imageData>
            writeImageData(mindMapNode, xmlSerializer);
            //</image>
            xmlSerializer.endTag("", "image");
        }
    }

    /**
     * Example: an image path ending in photo.jpg writes jpg.
     */
    private static void writeImageEncoding(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        //<imageEncoding>
        xmlSerializer.startTag("", "imageEncoding");
        // Taken from the extension of the image path.
        String encoding = FileUtils.getFileExtension(mindMapNode.getImagePath());
        xmlSerializer.text(encoding);
        //</imageEncoding>
        xmlSerializer.endTag("", "imageEncoding");
    }

    /**
     * A missing or unreadable image file makes readFileBase64 throw IOException, which toXml wraps
     * in a RuntimeException that passes out of save.
     */
    private static void writeImageData(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        File file = new File(mindMapNode.getImagePath());

        //<imageData>
        xmlSerializer.startTag("", "imageData");
        // The whole file is held in memory as Base64 text, which is 4 characters per 3 bytes. A
        // 300 KB image becomes about 400 KB of text.
        String encodedString = FileUtils.readFileBase64(file);
        xmlSerializer.text(encodedString);
        //</imageData>
        xmlSerializer.endTag("", "imageData");
    }

    private static void writeTitle(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        //<title>
        if(!mindMapNode.getTitle().equals("")) {
            // Omitted when empty. The reader's default is also "", so the value survives a round
            // trip.
            xmlSerializer.startTag("", "title");
            xmlSerializer.text(mindMapNode.getTitle());
            //</title>
            xmlSerializer.endTag("", "title");
        }
    }

    /**
     * Omitted when empty, for the same reason as the title.
     */
    private static void writeNote(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        //<note>
        if(!mindMapNode.getNote().equals("")) {
            xmlSerializer.startTag("", "note");
            xmlSerializer.text(mindMapNode.getNote());
            //</note>
            xmlSerializer.endTag("", "note");
        }
    }

    private static void writeColor(MindMapNode mindMapNode, XmlSerializer xmlSerializer) throws IOException {
        //<color>
        xmlSerializer.startTag("", "color");
        // Always written, unlike title and note.
        String color = String.valueOf(mindMapNode.getColor());
        xmlSerializer.text(color);
        //</color>
        xmlSerializer.endTag("", "color");
    }

    //------------------------------------------------------------------

    //Files of version 1.0 are treated as legacy
    private static boolean[] parseLegacyFlag(String version) {
        // A one-element array. Only the exact text "1.0" sets it; "1.00" does not.
        boolean[] values = new boolean[] { false };
        // Example: 1.0 yields {true}, and 2.0, the value toXml writes, yields {false}.
        if(version.equals("1.0")) {
            values[0] = true;
        }

        return values;
    }
}
