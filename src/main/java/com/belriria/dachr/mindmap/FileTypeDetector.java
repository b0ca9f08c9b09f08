/*
 * Peeks at the first element of an XML stream to choose which importer reads it. It also supplies
 * the skip and text-read helpers, which leave the pull parser on end tags as the callers' loops
 * expect.
 */
package com.belriria.dachr.mindmap;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tells the import formats apart by the first tag, and holds the pull-parser steps both readers
 * share.
 */
public class FileTypeDetector {

    /**
     * 0 for this app's format (first tag version), 1 for FreeMind (first tag map), -1 for anything
     * else or a stream that cannot be parsed. The stream is closed.
     */
    public static int detectFormat(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns each tag exactly as written.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // nextTag skips whitespace before the first element; non-blank text there makes it
            // throw, which yields -1.
            parser.nextTag();
            switch (parser.getName()) {
                case "version":
                    return 0;
                case "map":
                    return 1;
                default:
                    return -1;
            }
        } catch (Exception e) {
            return -1;
        } finally {
            // Runs after each return above, so the stream is closed whatever the result.
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
    }

    /**
     * Must be called on a start tag. It leaves the parser on the matching end tag. For
     * example, with <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        if(parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;
        while(depth != 0) {
            // Text and other events leave depth unchanged; the loop stops on the end tag that
            // brings depth back to 0.
            switch(parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Reads the text of the element tag and leaves the parser on its closing tag, which the
     * callers' loops rely on. An empty element yields "". After text, nextTag moves to the end
     * tag, and throws if another start tag follows instead.
     */
    public static String readText(XmlPullParser parser, String tag, String namespace) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        String result = "";

        // Example: <title>Ideas</title> gives Ideas, while <title/> makes next return END_TAG at
        // once, so result stays empty.
        if(parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, tag);

        return result;
    }
}
