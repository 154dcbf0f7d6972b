/*
 * Parses OPML with a pull parser and tracks nesting with a stack of child lists. Each outline
 * start adds the outline to the innermost list and pushes its children list, and each outline end
 * pops that list. The title is taken only from a title element inside head.
 */
package com.talvito.news.kuwait.opml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads an OPML 2.0 document: head/title and the body's outlines, nested ones as children.
 */
public class OpmlParser {

    public static OpmlDocument parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        // Throws unless the root is opml. ImportOpmlActivity reports that as an import error.
        parser.require(XmlPullParser.START_TAG, null, "opml");

        OpmlDocument document = new OpmlDocument();
        document.outlines = new ArrayList<OpmlOutline>();
        // levels.get(0) is the body's top level. Example: outline A holding B gives [top,
        // A.children, B.children] after B starts, [top, A.children] after B ends and [top] after A
        // ends.
        ArrayList<ArrayList<OpmlOutline>> levels = new ArrayList<ArrayList<OpmlOutline>>();
        levels.add(document.outlines);
        boolean inHead = false;

        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("head".equals(name)) {
                    // Set only while inside head, so a title element anywhere else is ignored.
                    inHead = true;
                } else if (inHead && "title".equals(name)) {
                    document.title = parser.nextText();
                } else if ("outline".equals(name)) {
                    OpmlOutline outline = new OpmlOutline();
                    outline.text = parser.getAttributeValue(null, "text");
                    outline.type = parser.getAttributeValue(null, "type");
                    outline.xmlUrl = parser.getAttributeValue(null, "xmlUrl");
                    outline.url = parser.getAttributeValue(null, "url");
                    outline.icon = parser.getAttributeValue(null, "icon");
                    levels.get(levels.size() - 1).add(outline);
                    // Pushed even for an empty <outline/>: the parser still reports its end tag,
                    // which pops it again.
                    levels.add(outline.children);
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("head".equals(name))
                    inHead = false;
                else if ("outline".equals(name))
                    levels.remove(levels.size() - 1);
            }
        }
        return document;
    }
}
