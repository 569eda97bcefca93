/*
 * Lets an object write itself into a DOM element, load itself back from one, and name the tags
 * used for a single object and for a collection of them.
 */
package com.zentera.webload.reporter.model.interfaces;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that is written to and read from a DOM element.
 */
public interface XmlSerializable {
    void loadFromXml(Element el);

    void serializeToXml(Element el, Document doc);

    String getCollectionXmlTag();

    String getXmlTag();
}
