/*
 * SAX handler that builds one ANWContentBank for each ContentBank element of an XML document.
 * startDocument creates a fresh list, startElement fills a new entry from the element's
 * attributes, and endElement appends that entry. getEntries returns the list once parsing ends.
 * Text content is buffered, but entries are built from attributes only.
 */
package com.sydabex.anywhere.models;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ANWContentBankParser extends DefaultHandler {

    private static final String CONTENT_BANK = "ContentBank";

    private StringBuffer stringBuffer;
    private boolean readItem;
    private ANWContentBank currentContent;
    /**
     * Null until startDocument runs, so getEntries returns null before any parse; each new parse
     * replaces the list.
     */
    private List<ANWContentBank> contents;

    public void characters(char[] ch, int start, int length) throws SAXException {
        if(stringBuffer != null) {
            stringBuffer.append(new String(ch, start, length));
        }
    }

    public void startDocument() throws SAXException {
        super.startDocument();

        // Init the content list
        contents = new ArrayList<>();
    }

    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Reset at every start tag, so the buffer holds only the text that follows the most recent
        // opening tag.
        stringBuffer = new StringBuffer();

        // The tag match ignores case, so "contentbank" also counts.
        if (localName.equalsIgnoreCase(CONTENT_BANK)) {

            // Content found
            currentContent = new ANWContentBank();
            // An attribute absent from the element comes back as null from getValue and is passed
            // on as null.
            currentContent.setId(atts.getValue("ID"));
            currentContent.setFileTitle(atts.getValue("Title"));
            currentContent.setFileName(atts.getValue("FileName"));
            currentContent.setFileSize(atts.getValue("FileSize"));
            currentContent.setCreationTime(atts.getValue("Created"));
            readItem = true;
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equalsIgnoreCase(CONTENT_BANK)) {

            // End of content found
            contents.add(currentContent);
            readItem = false;
        }
    }
    
    public List<ANWContentBank> getEntries()
    {
    	return contents;
    }
}
