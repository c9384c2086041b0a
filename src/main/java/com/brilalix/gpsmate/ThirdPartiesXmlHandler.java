/*
 * Fills ThirdParties.entries during a SAX parse. Each link element appends an entry, and the text
 * of a later icon or url element is applied to the most recently appended entry. Icon text is
 * fetched as an image URL and decoded into that entry's bitmap inside the parse, so parsing blocks
 * on the network. The two flags record which element's text is arriving; the other callbacks do
 * nothing.
 */
package com.brilalix.gpsmate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

final class ThirdPartiesXmlHandler implements ContentHandler 
{
	private boolean inIconTag = false;
	private boolean inUrlTag = false;
	/**
	 * Collects url text across split characters calls and is emptied at each url start tag.
	 */
	private final StringBuilder urlText = new StringBuilder();

	@Override
	public void characters(char[] ch, int start, int length) 
	{
		// SAX may split text across several calls. Icon text is treated per call as a complete
		// value; url text is collected across calls.
		if (inIconTag)
		{
			Bitmap image = null;
			URL aURL = null;
			try
			{
				// A malformed URL leaves aURL null. The exception this causes below is caught, and
				// the entry keeps a null icon.
				aURL = new URL(new String(ch, start, length));
			}
			catch (MalformedURLException e)
			{

			}
			try 
			{
				HttpURLConnection conn= (HttpURLConnection)aURL.openConnection();
				// Connecting and reading each time out after 10 seconds, and any failure leaves
				// the entry's icon unset.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				image = BitmapFactory.decodeStream(is);
				// A link element must already have been seen; the bitmap goes to the last entry
				// added.
				ThirdParties.entries.get(ThirdParties.entries.size() - 1).icon =
					image;

				conn.disconnect();
			}
			catch (Exception ex)
			{

			}
		}
		else if (inUrlTag)
		{
			urlText.append(ch, start, length);
			// targetUrl is overwritten with the whole collected text after each chunk, so it ends
			// as the complete url.
			ThirdParties.entries.get(ThirdParties.entries.size() - 1).targetUrl = 
				urlText.toString();
		}
	}

	@Override
	public void endDocument() 
	{
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) 
	{
		if (localName.equalsIgnoreCase("icon"))
			inIconTag = false;
		else if (localName.equalsIgnoreCase("url"))
			inUrlTag = false;
	}

	@Override
	public void endPrefixMapping(String prefix) 
	{
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) 
	{
	}

	@Override
	public void processingInstruction(String target, String data) 
	{
	}

	@Override
	public void setDocumentLocator(Locator locator) 
	{
	}

	@Override
	public void skippedEntity(String name) 
	{
	}

	@Override
	public void startDocument() 
	{
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) 
	{
		if (localName.equalsIgnoreCase("link"))	
		{
			int order = 0;
			try
			{
				// Attributes are read by position: the first becomes the entry's url and the
				// second its order. The order stays 0 if the second attribute is missing or not an
				// integer.
				order = Integer.parseInt(atts.getValue(1));
			}
			catch (Exception e)
			{
				
			}

			ThirdParties.entries.add( new ThirdPartyEntry(atts.getValue(0), order)
			);
		}
		else if (localName.equalsIgnoreCase("icon"))
			inIconTag = true;
		else if (localName.equalsIgnoreCase("url"))
		{
			urlText.setLength(0);
			inUrlTag = true;
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
	}
}
