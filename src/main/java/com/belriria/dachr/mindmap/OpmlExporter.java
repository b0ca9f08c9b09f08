/*
 * Creates the target file under the app cache's export directory and writes OPML text into it by
 * hand: an XML declaration, a head holding the escaped root title, then a depth-first walk of the
 * root's children as nested outline elements. Titles and notes pass through SvgExporter.escapeXml
 * before they are placed in attributes. Elements are written one per line with no indentation.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map as an OPML 2.0 outline. The root's title becomes the head title and each
 * descendant becomes an outline element. Failures are printed, and null is returned instead of a
 * file that is missing or only partly written.
 */
public class OpmlExporter {

    /**
     * Read once, so every line break in the output uses the platform separator.
     */
    private static String lineSeparator = System.getProperty("line.separator");

    public static File exportOpml(final Context context, final MindMapController controller, String filename) {

        // FileOutputStream does not create parent directories. If the export directory is missing,
        // its constructor throws, the exception is caught below, and the method returns null. An
        // existing file with the same name is overwritten.
        File file = exportFileFor(context, filename + ".opml");

        // try-with-resources closes the stream on both success and failure.
        try (FileOutputStream fileStream = new FileOutputStream(file)) {

            // getBytes() uses the platform default charset, which on Android is UTF-8, matching
            // the declared encoding.
            fileStream.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").getBytes());
            writeNewline(fileStream);
            fileStream.write("<opml version=\"2.0\">".getBytes());
            writeNewline(fileStream);

            fileStream.write("<head>".getBytes());
            writeNewline(fileStream);

            fileStream.write("<title>".getBytes());
            // The root appears only as the head title; it is never written as an outline element.
            fileStream.write(SvgExporter.escapeXml(controller.getRoot().getTitle()).getBytes());
            fileStream.write("</title>".getBytes());

            writeNewline(fileStream);
            fileStream.write("</head>".getBytes());
            writeNewline(fileStream);

            fileStream.write("<body>".getBytes());
            writeNewline(fileStream);

            writeMapBody(context, fileStream, controller);

            fileStream.write("</body>".getBytes());
            writeNewline(fileStream);

            fileStream.write("</opml>".getBytes());
            writeNewline(fileStream);
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }

        return file;
    }

    private static File exportFileFor(Context context, String filename){
        return new File(context.getCacheDir()+"/export", filename);
    }

    /**
     * The _note attribute is left out when the escaped note is empty.
     */
    private static String openTag(String text, String note){
        if(note.equals("")){
            return "<outline text=\"" + text + "\">";
        }
        return "<outline text=\"" + text + "\" _note=\"" + note + "\">";
    }

    private static void writeMapBody(Context context, OutputStream out, MindMapController controller) throws IOException{
        MindMapNode root = controller.getRoot();
        // A root with no children produces an empty body element.
        if(root.hasChildren()){
            writeNodes(context, out, root);
        }
    }

    /**
     * Preorder recursion, so the nesting depth of the output matches the tree depth. Example:
     * child A holding leaf B, followed by leaf C, is written as an open tag for A, a self-closing
     * tag for B, a closing tag for A, and a self-closing tag for C.
     */
    private static void writeNodes(Context context, OutputStream out, MindMapNode fromNode) throws IOException{
        for (int i = 0; i < fromNode.children.size(); i++) {
            // A cast is needed because the children list is read as a list of plain objects.
            MindMapNode node = (MindMapNode) fromNode.children.get(i);

            // nodes of any other type than 0 are exported with a placeholder text
            String contents;
            if(node.getType() == 0){
                contents = node.getTitle();
            }else{
                contents = context.getResources().getString(R.string.image_as_text);
            }

            String tag;
            // A leaf is written as a single self-closing element; a parent gets an open tag, then
            // its subtree, then a closing tag.
            if(!node.hasChildren()){
                tag = leafTag(SvgExporter.escapeXml(contents), SvgExporter.escapeXml(node.getNote()));
            }else{
                tag = openTag(SvgExporter.escapeXml(contents), SvgExporter.escapeXml(node.getNote()));
                out.write(tag.getBytes());
                writeNewline(out);

                writeNodes(context, out, node);
                tag = "</outline>";
            }

            out.write(tag.getBytes());
            writeNewline(out);
        }
    }

    /**
     * An IOException here is printed and not rethrown, so it never reaches exportOpml's catch
     * block.
     */
    private static void writeNewline(OutputStream out){
        try{
            out.write(lineSeparator.getBytes());
        }catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Same as openTag but self-closing, for nodes without children.
     */
    private static String leafTag(String text, String note){
        if(note.equals("")){
            return "<outline text=\"" + text + "\"/>";
        }
        return "<outline text=\"" + text + "\" _note=\"" + note + "\"/>";
    }

}
