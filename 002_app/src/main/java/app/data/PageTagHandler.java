/*
 * Registers itself with the markup parser under "pages" when constructed and reacts to tags by
 * name and position. A "frame" tag at position 2 sets header images, background and border colors
 * and border width, each after variable expansion, leaving any setting whose attribute is absent.
 * A "page" tag at position 0 builds a PageXml, stores it on the tag, registers it with Registry
 * and records where its body starts; at position 1 the raw text from that start becomes the page's
 * buffer. A "pages" tag at position 1 makes the parser its own listener again.
 */
package app.data;

import app.action.Expression;
import app.action.Registry;
import app.axml.AxmlParser;
import app.axml.ParsedTag;
import app.axml.TagListener;
import app.ui2.ScreenLayout;
import app.util.ImageUtil;
import app.util.Log;
import app.util.TagAttributes;

public final class PageTagHandler implements TagListener {
    public PageTagHandler() {
        AxmlParser.registerHandler(1, this, "pages");
    }

    public final void onTag(AxmlParser parser, ParsedTag tag, int position) {
        String name = tag.name;
        TagAttributes attrs = new TagAttributes(tag.attributes);

        if (name.compareTo("frame") == 0 && position == 2) {
            try {
                ScreenLayout.setHeaderImages(
                        Expression.expandVariable(attrs.getAttribute("up_left")),
                        Expression.expandVariable(attrs.getAttribute("up_mid")),
                        Expression.expandVariable(attrs.getAttribute("up_right")));
            } catch (Exception ex) {
                Log.logException("Ecran.setHeaders() failed", ex);
            }

            String back;
            // Colors are parsed only when the attribute expands to a non-null value.
            if ((back = Expression.expandVariable(attrs.getAttribute("back"))) != null) {
                ScreenLayout.setBackgroundColor(ImageUtil.parseColor(back));
            }

            String color;
            if ((color = Expression.expandVariable(attrs.getAttribute("color"))) != null) {
                ScreenLayout.setBorderColor(ImageUtil.parseColor(color));
            }

            int border;
            // parseIntOrDefault yields -9999999 when no number is given, and the border width is
            // then left unchanged.
            if ((border = Expression.parseIntOrDefault(attrs.getAttribute("border"))) != -9999999) {
                ScreenLayout.setBorderWidth(border);
            }
        }

        if (name.compareTo("page") == 0 && position == 0) {
            try {
                String pageName = Expression.expandVariable(attrs.getAttribute("name"));
                PageXml page = new PageXml(attrs, pageName);
                tag.payload = page;
                Registry.registerAllocator(10, pageName, page,
                        Expression.parseBoolean(attrs.getAttribute("auto")));
                Log.log(pageName, 2);
                // The buffer stays empty until the page's body has been read; enableFastAdvance
                // lets the parser move past it, and position 1 then copies the text from
                // textStart.
                page.buffer = null;
                page.textStart = parser.getStart();
                parser.enableFastAdvance();
            } catch (Exception ex) {
                Log.logException("add Pane Definition failed", ex);
            }
            return;
        }

        if (name.compareTo("page") == 0 && position == 1) {
            PageXml page = (PageXml) tag.payload;
            page.buffer = new StringBuffer(parser.getTextFrom(page.textStart));
            Log.log("+" + parser.getTextFrom(page.textStart) + "+", 10);
            return;
        }

        if (name.compareTo("pages") == 0 && position == 1) {
            parser.setListener(parser);
        }
    }
}
