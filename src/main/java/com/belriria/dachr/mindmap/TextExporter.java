/*
 * Builds a plain-text outline of the map: the root title and its note lines, then every descendant
 * depth first as a bulleted line indented two spaces per level, with its note lines indented under
 * it. For a root "Trip" with a child "Pack" (note "socks") and a grandchild "Shoes", the result is
 * the lines "Trip", " • Pack", "   socks" and "   • Shoes", each ending in the line separator.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;

public class TextExporter {

    /**
     * Notes are split on this same separator, so lines separated any other way stay on a single
     * output line.
     */
    private static String lineSeparator = System.getProperty("line.separator");

    public static String toText(Context context, MindMapController mindMap) {
        StringBuilder text = new StringBuilder();
        appendMap(context, text, mindMap);
        return text.toString();
    }

    private static void appendMap(Context context, StringBuilder text, MindMapController mindMap) {
        MindMapNode root = mindMap.getRoot();
        text.append(root.getTitle());
        if(root.getNote().length() > 0) {
            String[] note = root.getNote().split(lineSeparator);
            for (int i = 0; i < note.length; i++) {
                newline(text);
                text.append(note[i]);
            }
        }
        newline(text);
        if (root.hasChildren()) {
            appendNodes(context, text, root, 0);
        }
    }

    private static void appendNodes(Context context, StringBuilder text, MindMapNode node, int depth) {
        MindMapNode child;
        for (int i = 0; i < node.children.size(); i++) {
            child = (MindMapNode) node.children.get(i);

            indent(text, depth);
            text.append(" \u2022 ");

            // Type 0 is a text node; other nodes are written as a placeholder.
            text.append(child.getType() == 0 ? child.getTitle() : context.getResources().getString(R.string.image_as_text));

            if(child.getNote().length() > 0) {
                String[] note = child.getNote().split(lineSeparator);
                for (int j = 0; j < note.length; j++) {
                    newline(text);
                    indent(text, depth);
                    // Three spaces line the note up under the title text that follows " • ".
                    text.append("   ");
                    text.append(note[j]);
                }
            }
            newline(text);

            if (child.hasChildren()) {
                // Depth is raised only for the recursive call and restored afterwards, so later
                // siblings keep this level's indent.
                depth++;
                appendNodes(context, text, child, depth);
                depth--;
            }
        }
    }

    private static void newline(StringBuilder text) {
        text.append(lineSeparator);
    }

    private static void indent(StringBuilder text, int level) {
        for (int i = 0; i < level; i++) {
            text.append("  ");
        }
    }
}
