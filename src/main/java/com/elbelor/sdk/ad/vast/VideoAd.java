/*
 * Parses a VAST XML string into the first Ad's id, its first error URI and its Linear creative,
 * handing the creative to LinearAd.parse. texts is the helper both classes use to collect trimmed,
 * non-empty element texts.
 */
package com.elbelor.sdk.ad.vast;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The first Ad of a VAST document and its linear creative.
 */
public class VideoAd {
    public String id;
    public String errorUri;
    public LinearAd linearAd;

    /**
     * Throws when the XML cannot be read or holds no Ad with a Linear creative.
     */
    public static VideoAd parse(String xml) throws Exception {
        // Trimming drops leading whitespace, which the XML parser rejects before an XML
        // declaration.
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
        Element ad = (Element) root.getElementsByTagName("Ad").item(0);
        Element linear = ad == null ? null : (Element) ad.getElementsByTagName("Linear").item(0);
        if (linear == null) {
            throw new Exception("no linear VAST ad");
        }
        VideoAd videoAd = new VideoAd();
        videoAd.id = ad.getAttribute("id");
        ArrayList<String> errors = texts(ad, "Error");
        videoAd.errorUri = errors.isEmpty() ? null : errors.get(0);
        videoAd.linearAd = LinearAd.parse(linear, texts(ad, "Impression"));
        return videoAd;
    }

    /**
     * getElementsByTagName searches all descendants in document order, not just direct children;
     * blank elements are dropped.
     */
    static ArrayList<String> texts(Element parent, String tag) {
        ArrayList<String> list = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) {
                list.add(text);
            }
        }
        return list;
    }
}
