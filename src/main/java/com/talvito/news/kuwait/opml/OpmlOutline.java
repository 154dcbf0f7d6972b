/*
 * Plain holder for one outline's attributes, filled by OpmlParser. Each field is null when its
 * attribute is absent, and children starts empty rather than null.
 */
package com.talvito.news.kuwait.opml;

import java.util.ArrayList;

/**
 * One outline of an OPML body: a feed (xmlUrl), a web link (type "link" with url) or, when it
 * has children, a directory of them.
 */
public class OpmlOutline {
    public String text;
    public String type;
    public String xmlUrl;
    public String url;
    /**
     * File name of the outline's icon, an attribute of this app's sources list.
     */
    public String icon;
    public ArrayList<OpmlOutline> children = new ArrayList<OpmlOutline>();
}
