/*
 * SAX handler that turns an XML reply into entries of type T. Every startElement pushes a text
 * buffer, characters appends to the top buffer, and endElement stores that buffer's text in the
 * current entry under the element's local name, then pops it. An element whose name matches
 * getNameOfRoot, ignoring case, creates an entry through newEntry and appends it to the list, so
 * the values that follow land in that entry.
 */
package com.sydabex.vision.controllers.MWPParsers;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/*
    Extends this class for MWP replies
 */

public abstract class MWPParser< T extends MWPEntry > extends DefaultHandler {

    /*
        Constants & Variables
     */

    private List< T > entries;

    private T entry;

    private ArrayList< StringBuffer > stringBuffers = new ArrayList<>();

    /*
        Override methods
     */

    @Override
    public void characters( char[] ch, int start, int length ) throws SAXException {

        StringBuffer strtemp = stringBuffers.get( stringBuffers.size() - 1 );

        if ( strtemp != null ) {
            strtemp.append( new String( ch, start, length ) );
        }
    }

    @Override
    public void endElement( String uri, String localName, String qName ) throws SAXException {

        StringBuffer strtemp = stringBuffers.get( stringBuffers.size() - 1 );

        if ( strtemp != null ) {
            entry.setValue( localName, strtemp.toString() );

            stringBuffers.remove( stringBuffers.size() - 1 );
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        entries = new ArrayList<T>();
    }

    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributeList ) throws SAXException {

        stringBuffers.add( new StringBuffer() );

        // For <string>abc</string> with root "string", the root element first gets an entry and
        // then receives its own text, so the entry maps "string" to "abc".
        if ( localName.equalsIgnoreCase( getNameOfRoot() ) ) {
            entry =  newEntry();
            entries.add( entry );
        }
    }

    //Getters
    public List< T > getEntries() {
        return entries;
    }

    public T getEntry() {
        return entry;
    }

    /*
        To override methods
     */

    protected abstract T newEntry();

    protected abstract String getNameOfRoot();

}
