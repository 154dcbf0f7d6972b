/*
 * Mutable holder pairing an OPML title with its outline list; fields start null.
 */
package com.talvito.news.kuwait.opml;

import java.util.ArrayList;

public class OpmlDocument {
    public String title;
    public ArrayList<OpmlOutline> outlines;
}
