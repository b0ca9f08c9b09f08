/*
 * Writes the current mind map as an SVG file in the cache's "export" folder and can print such a
 * file through a WebView. exportSvg measures the layout bounds and stores a translation in the
 * static offsetX and offsetY. writeElements then emits the layout text, one line per overlay, and
 * one shape per item, each shifted by those offsets. The item shapes are a circle for the root, a
 * rounded rect for other type-0 nodes, and an embedded base64 PNG for type-1 nodes. Every element
 * writer relies on exportSvg having set the offsets first. printSvg loads a file and starts a
 * print job once the page has loaded.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Vector;

public class SvgExporter {

    /**
     * Set anew by each exportSvg call. The root circle is centred on exactly (offsetX, offsetY),
     * so the map origin is placed there.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;

    private static String lineSeparator = System.getProperty("line.separator");
    /**
     * The placeholder image is read from the raw resource once and reused for every image node
     * without a thumbnail, in later exports too.
     */
    private static String cachedBase64Image;

    public static File exportSvg(Context context, MindMapController controller, String title) {
        // FileOutputStream throws if the cache "export" directory does not exist. The catch below
        // then makes exportSvg return null.
        File file = cacheFile(context, title + ".svg");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(("<svg viewBox=\"").getBytes());
            Rect bounds = new Rect();
            controller.layoutBounds(bounds);
            // Example: layout bounds (-500,-300)-(500,300) give offsets 875 and 675, and the
            // viewBox becomes "0 0 1750 1350". 375 is half of the 750 added to the viewBox, so the
            // left and top edges land at 375.
            offsetX = 375 - bounds.left;
            offsetY = 375 - bounds.top;
            // After this shift left and top are 0, so right and bottom equal the layout's width
            // and height.
            bounds.offset(-bounds.left, -bounds.top);
            String viewBox = bounds.left + " " + bounds.top + " " + (bounds.right + 750) + " " + (bounds.bottom + 750) + "\" ";
            stream.write(viewBox.getBytes());
            stream.write(("xmlns=\"http://www.w3.org/2000/svg\" " +
                    "xmlns:xlink=\"http://www.w3.org/1999/xlink\">").getBytes());
            writeNewline(stream);
            writeElements(context, stream, controller);
            stream.write(("</svg>").getBytes());
            writeNewline(stream);
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or incomplete file is not handed on.
            return null;
        }
        return file;
    }

    private static File cacheFile(Context context, String title) {
        return new File(context.getCacheDir() + "/export", title);
    }

    /**
     * Alpha is dropped and six hex digits are zero-padded. For example, 0xFF3366CC gives "#3366CC"
     * and 0xFF0000FF gives "#0000FF".
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", (0xFFFFFF & color));
    }

    public static String circleElement(Rect r, int color, float width) {
        // Centred on the map origin like the root node. The radius uses integer division, so a
        // width of 101 gives r="50".
        return "<circle cx=\"" + (offsetX) + "\" cy=\"" + (offsetY) + "\" r=\"" + (r.width() / 2)
                + "\" stroke=\"" + toHexColor(color) +
                "\" stroke-width=\"" + width + "\" fill=\"none\" />";
    }

    /**
     * Replaces the five characters <, >, ", ' and & with entities and copies everything else. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. An empty string returns "" because
     * current() is DONE at once.
     */
    public static String escapeXml(String xml) {
        final StringBuilder result = new StringBuilder();

        final StringCharacterIterator iterator = new StringCharacterIterator(xml);
        char character = iterator.current();
        while (character != CharacterIterator.DONE) {
            if (character == '<') {
                result.append("&lt;");
            } else if (character == '>') {
                result.append("&gt;");
            } else if (character == '\"') {
                result.append("&quot;");
            } else if (character == '\'') {
                result.append("&#039;");
            } else if (character == '&') {
                result.append("&amp;");
            } else {
                result.append(character);
            }

            character = iterator.next();
        }
        return result.toString();
    }

    private static void writeElements(Context context, OutputStream stream, MindMapController controller) throws IOException {
        // The layout text is written raw before any shape. Lines go before nodes because SVG
        // paints in document order, so nodes cover the line ends.
        stream.write(controller.getLayout().getText().getBytes());
        Vector<MapElement> lines = controller.getOverlays();
        for (int i = 0; i < lines.size(); i++) {
            // Every overlay must be a ClippedLine or the cast throws.
            writeLine(stream, (ClippedLine) lines.get(i));
        }
        Vector<MapElement> items = controller.getItems();
        for (int i = 0; i < items.size(); i++) {
            MindMapNode node = (MindMapNode) items.get(i);
            // Nodes with a type other than 0 or 1 are skipped.
            if (node.getType() == 0) {
                if (node.isRoot)
                    writeCircleNode(stream, node);
                else
                    writeRectNode(stream, node);
            } else if (node.getType() == 1) {
                writeImageNode(context, stream, node);
            }
        }
    }

    private static void writeImageNode(Context context, OutputStream stream, MindMapNode n) throws IOException {
        RectF r = n.getRectF();
        String base64 = "";
        // A non-empty thumbnail path embeds that file; an empty path falls back to the cached
        // placeholder.
        if (!n.getThumbnailPath().equals("")) {
            base64 = FileUtils.readFileBase64(new File(n.getThumbnailPath()));
        } else {
            if (cachedBase64Image == null) {
                try (InputStream raw = context.getResources().openRawResource(R.raw.base64_no_image)) {
                    cachedBase64Image = org.apache.commons.io.IOUtils.toString(raw, StandardCharsets.UTF_8);
                }
            }
            base64 = cachedBase64Image;
        }
        // The image is always 300 by 300 whatever the node's rect size. Only its top-left corner
        // comes from the rect plus the offsets.
        String image = "<image xlink:href=\"data:image/png;base64," + base64 + "\"" +
                " width=\"" + 300 + "\"" +
                " height=\"" + 300 + "\"" +
                " x=\"" + (r.left + offsetX) + "\" y=\"" + (r.top + offsetY) + "\" /" + ">";
        stream.write(image.getBytes());
        writeNewline(stream);
    }

    public static void printSvg(File file, Context context, String title) {
        final WebView webView = new WebView(context);

        webView.loadUrl(Uri.fromFile(file).toString());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The print job starts only after the page has finished loading, so the adapter
                // prints the rendered SVG. Example: title "Plan.svg" gives the job name "Plan".
                PrintManager manager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                String jobName = title.replace(".svg", "");
                PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
                PrintAttributes attributes = new PrintAttributes.Builder().build();
                manager.print(jobName, adapter, attributes);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    private static void writeNewline(OutputStream stream) {
        try {
            // A failed newline is only logged, and the export goes on.
            stream.write(lineSeparator.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void writeText(OutputStream stream, Rect bounds, RectF viewRect, String text, int color) throws IOException {
        // x starts half the text width left of the node centre, and y is half the text height
        // below it. Example: text bounds 200x50, centre (100,40) and offsets 875/675 give
        // x=-100+875+100=875.0 and y=25+675+40=740.0.
        String textElement = "<text x=\"" + (-bounds.width() / 2 + offsetX + viewRect.centerX()) + "\"" +
                " y=\"" + (bounds.height() / 2 + offsetY + viewRect.centerY()) + "\"" +
                " fill=\"" + toHexColor(color) + "\"" +
                " font-family=\"Arial\" font-size=\"" + "70" + "\"" +
                " >" + escapeXml(text) + "</text>";
        stream.write(textElement.getBytes());
        writeNewline(stream);
    }

    private static void writeLine(OutputStream stream, ClippedLine line) throws IOException {
        // Draws from the end point's start to the parent's start, coloured and sized by the
        // theme's fill paint.
        String s = "<line x1=\"" + (line.endPoint.getStartX() + offsetX) + "\" y1=\"" + (line.endPoint.getStartY() + offsetY) + "\"" +
                " x2=\"" + (line.parent.getStartX() + offsetX) + "\" y2=\"" + (line.parent.getStartY() + offsetY) + "\"" +
                " stroke=\"" + toHexColor(line.getTheme().fillPaint.getColor()) + "\" stroke-width=\"" + line.getTheme().fillPaint.getStrokeWidth() + "\"" +
                " />";
        stream.write(s.getBytes());
        writeNewline(stream);
    }

    private static void writeCircleNode(OutputStream stream, MindMapNode n) throws IOException {
        NodeView renderer = ((NodeView) n.getRenderer());
        RectF r = n.getRectF();
        // The root is drawn as a filled circle centred on the offsets, with a radius of half its
        // rect width.
        String s = "<circle cx=\"" + (offsetX) + "\" cy=\"" + (offsetY) + "\" r=\"" + (r.width() / 2) + "\" fill=\"" +
                toHexColor(renderer.getFillColor()) + "\" />";
        stream.write(s.getBytes());
        writeNewline(stream);

        if (n.getNote().length() > 0)
            writeCircleNoteBadge(stream, n, r);

        writeText(stream, renderer.getTextRect(), r, renderer.getDisplayText(), renderer.getTextPaint().getColor());
    }

    private static void writeNodeBadge(OutputStream stream, MindMapNode n, RectF nodeRect) throws IOException {
        NodeView renderer = ((NodeView) n.getRenderer());

        // The note badge is a radius-20, outline-only circle centred on the node's top-right
        // corner.
        stream.write(("<circle cx=\"" + (nodeRect.right + offsetX) + "\"" +
                " cy=\"" + (nodeRect.top + offsetY) + "\" r=\"" + "20" + "\" stroke=\"" + toHexColor(renderer.getStrokeColor()) + "\" stroke-width=\"" + renderer.getStrokePaint().getStrokeWidth() + "\" fill=\"none\" />").getBytes());
        writeNewline(stream);
    }

    private static void writeRectNode(OutputStream stream, MindMapNode n) throws IOException {
        NodeView renderer = ((NodeView) n.getRenderer());
        RectF viewRect = n.getRectF();
        // rx and ry of 60 give the rect its rounded corners; position and size come from the node
        // rect plus the offsets.
        String s = "<rect x=\"" + (viewRect.left + offsetX) + "\" y=\"" + (viewRect.top + offsetY) + "\" width=\"" + viewRect.width() + "\" height=\"" + viewRect.height() + "\" " +
                "rx=\"60\"" + " ry=\"60\" " +
                "fill=\"" + toHexColor(renderer.getFillColor()) + "\" />";
        stream.write(s.getBytes());
        writeNewline(stream);

        if (n.getNote().length() > 0)
            writeNodeBadge(stream, n, viewRect);

        writeText(stream, renderer.getTextRect(), viewRect, renderer.getDisplayText(), renderer.getTextPaint().getColor());
    }

    private static void writeCircleNoteBadge(OutputStream stream, MindMapNode n, RectF nodeRect) throws IOException {
        // The root renderer must be a CircleNode. The badge is centred on its start point rather
        // than on a rect corner.
        CircleNode renderer = ((CircleNode) n.getRenderer());

        stream.write(("<circle " +
                "cx=\"" + (renderer.getStartPoint().x + offsetX) + "\" " +
                "cy=\"" + (renderer.getStartPoint().y + offsetY) + "\" " +
                "r=\"" + "20" + "\" " +
                "stroke=\"" + toHexColor(renderer.getStrokeColor()) + "\" " +
                "stroke-width=\"" + renderer.getStrokePaint().getStrokeWidth() + "\" " +
                "fill=\"none\" />").getBytes());
        writeNewline(stream);
    }
}
