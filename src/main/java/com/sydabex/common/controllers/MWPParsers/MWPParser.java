/*
 * SAX handler that turns XML into a list of MWPEntry subclasses. startElement pushes a buffer for
 * every element, and characters appends text to the top buffer. endElement stores that text under
 * the element's local name on the current entry and pops the buffer, so each value holds only its
 * own direct text. A new entry begins whenever an element matches getNameOfRoot; subclasses supply
 * that name and the entry type.
 */
package com.sydabex.common.controllers.MWPParsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract public class MWPParser<T extends MWPEntry> extends DefaultHandler {
    private ArrayList<StringBuffer> stringBuffers = new ArrayList<>();
    private List<T> entries;
    private T entry;

    @Override
    public void characters(char[] ac, int start, int length)
            throws SAXException {
        StringBuffer stringBuffer = this.stringBuffers.get(this.stringBuffers.size() - 1);
        if(stringBuffer != null)
            stringBuffer.append(new String(ac, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {

        StringBuffer stringBuffer = this.stringBuffers.get(this.stringBuffers.size() - 1);

        if (stringBuffer != null) {
            // Example: <boolean>true</boolean> yields setValue("boolean", "true"). Nested children
            // end first, so a parent's own text is stored after theirs.
            this.entry.setValue(localName, stringBuffer.toString());
            this.stringBuffers.remove(this.stringBuffers.size()-1);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        this.entries = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        this.stringBuffers.add(new StringBuffer());

        if (localName.equalsIgnoreCase(this.getNameOfRoot())) {
            this.entry = this.newEntry();
            this.entries.add(this.entry);
        }
    }

    abstract protected T newEntry();

    abstract protected String getNameOfRoot();

    public List<T> getEntries() {
        return this.entries;
    }

    public T getEntry() { return this.entry; }
}
