/*
 * SAX handler that turns an XML document into a list of DDI phone numbers. Each AudioAccessNumber
 * start tag creates a fresh entry. The text of each recognised child element is copied into that
 * entry's field when the child closes. The closing AudioAccessNumber tag appends the entry to the
 * list. The parser must call startDocument before any element so the list exists; getEntries is
 * read once parsing ends.
 */
package com.sydabex.common.models.DDIPhoneNumber;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DDIPhoneNumberListParser extends DefaultHandler {

    //Constants
    private static final String AUDIO_ACCESS_NUMBER = "AudioAccessNumber";

    private static final String PHONE_NUMBER = "PhoneNumber";

    private static final String LANGUAGE = "Language";

    private static final String COUNTRY = "Country";

    private static final String COUNTRY_CODE = "CountryCode";

    private static final String TYPE = "Type";

    private static final String COMMENT = "Comment";

    private static final String DISPLAYED = "Displayed";

    /**
     * True between an AudioAccessNumber start tag and its end tag, so field tags outside an entry
     * are ignored.
     */
    private boolean readItem;

    //List to hold the phone numbers
    private List<DDIPhoneNumber> entries;

    //Phone number currently being read
    private DDIPhoneNumber entry;

    //Used to hold the value temporarily
    private StringBuffer stringBuffer;


    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // The buffer is null only before the first start tag; characters can arrive in several
        // chunks for one text node, hence appending rather than assigning.
        if (stringBuffer != null) {

            stringBuffer.append(new String(ch, start, length));
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Tag names are matched on localName, ignoring case, so the parser must report local names
        // for any field to be set.
        if (readItem) {

            //Set all the values of the phone number
            if (localName.equalsIgnoreCase(PHONE_NUMBER))
                entry.setPhoneNumber(stringBuffer.toString());

            if (localName.equalsIgnoreCase(LANGUAGE))
                entry.setLanguage(stringBuffer.toString());

            if (localName.equalsIgnoreCase(COUNTRY))
                entry.setCountry(stringBuffer.toString());

            if (localName.equalsIgnoreCase(COUNTRY_CODE))
                entry.setCountryCode(stringBuffer.toString());

            if (localName.equalsIgnoreCase(TYPE))
                entry.setType(stringBuffer.toString());

            if (localName.equalsIgnoreCase(COMMENT))
                entry.setComment(stringBuffer.toString());

            if (localName.equalsIgnoreCase(DISPLAYED))
                entry.setDisplayed(stringBuffer.toString());
        }

        // Checked after the field block; the current entry object is added by reference, and the
        // next start tag creates a new one, so listed entries do not share an object.
        if (localName.equalsIgnoreCase(AUDIO_ACCESS_NUMBER)) {
            entries.add(entry);
            readItem = false;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Replacing the list here means a handler reused for another document starts from an empty
        // list.
        entries = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {

        // Reset at every start tag, so for <PhoneNumber>123</PhoneNumber> the buffer holds just
        // "123" when the end tag arrives.
        stringBuffer = new StringBuffer();

        if (localName.equalsIgnoreCase(AUDIO_ACCESS_NUMBER)) {
            entry = new DDIPhoneNumber();
            readItem = true;
        }
    }

    /**
     * Null until a document has started parsing.
     */
    public List<DDIPhoneNumber> getEntries() {
        return entries;
    }
}
