/*
 * SAX handler that collects the text of the compatibility, anwvesrion and message elements found
 * inside an xml element, matching local names without regard to case. The parser drives
 * startElement, characters and endElement; afterwards the getters return the values, or null for
 * any element that never appeared.
 */
package com.sydabex.anywhere.controllers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ANWCompatibilityCheckParser extends DefaultHandler
{
	private final static String START = "xml";
	private final static String COMPATIBILITY = "compatibility";
	private final static String VERSION = "anwvesrion";
	private final static String MESSAGE = "message";
	
	private String compatibility;
	private String anwVersion;
	private String message;
	
	private StringBuffer stringBuffer;

	private boolean readItem;
		
	@Override
	public void characters(char[] value, int start, int length) throws SAXException
	{
		if(stringBuffer != null)
			stringBuffer.append(new String(value, start, length));
	}

	@Override
	public void endElement(String uri, String name, String qName) throws SAXException
	{
		// readItem is true only between the start and end of the xml element, so matching elements
		// outside it are ignored.
		if(readItem)
		{
			if(name.equalsIgnoreCase(COMPATIBILITY))
				compatibility = stringBuffer.toString();
			if(name.equalsIgnoreCase(VERSION))
				anwVersion = stringBuffer.toString();
			if(name.equalsIgnoreCase(MESSAGE))
				message = stringBuffer.toString();
		}
			
		if(name.equalsIgnoreCase(START))
			readItem = false;
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException
	{
		// A new buffer at each start tag means an element's value is only the text since the most
		// recent start tag.
		stringBuffer = new StringBuffer();
		
		if(name.equalsIgnoreCase(START))
			readItem = true;
	}

	public String getCompatibility()
	{
		return compatibility;
	}

	public String getAnwVersion()
	{
		return anwVersion;
	}

	public String getMessage()
	{
		return message;
	}
}
