package com.brilalix.mapengine;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * SAX {@code ContentHandler} that parses a region index into a list of
 * {@link MapLabel} objects stored in
 * {@link TileMapLayer#currentLayer}{@code .mapInfos}.
 *
 * <h3>Expected XML structure</h3>
 * <pre>
 *   &lt;region name="…"&gt;
 *     &lt;point lat="…" lon="…"/&gt;
 *     &lt;area  lats="…" latn="…" lonw="…" lone="…"/&gt;
 *     &lt;zoom  from="…"/&gt;
 *     &lt;height&gt;…&lt;/height&gt;
 * </pre>
 * <p>
 * All coordinates in the XML are in <em>degrees</em>.  They are multiplied
 * by {@code 1.7453292519943295E06} (π/180 · 10<sup>8</sup>), which converts
 * them to units of 10<sup>-8</sup> radians.
 * </p>
 */
final class RegionXmlHandler implements ContentHandler
{
    /**
     * Called at the start of every XML element.
     * <p>
     * Handles five element types:
     * <ul>
     *   <li>{@code region} – starts a new {@link MapLabel} with the {@code name} attribute.</li>
     *   <li>{@code area} – reads {@code latn}, {@code lats}, {@code lonw},
     *       {@code lone} attributes and populates {@code bounds}.</li>
     *   <li>{@code point} – reads {@code lat} and {@code lon} attributes and
     *       populates {@code position}.</li>
     *   <li>{@code zoom} – reads a {@code from} or {@code to} first attribute and
     *       populates {@code minZoom}/{@code maxZoom}.</li>
     *   <li>{@code height} – sets {@code inHeightElement} to {@code true} so
     *       the {@link #characters} callback reads the height value.</li>
     * </ul>
     * </p>
     *
     * @param namespaceURI  The namespace URI (unused).
     * @param localName     Local element name without namespace prefix.
     * @param qName         Qualified element name (unused).
     * @param attributes    SAX attribute collection.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        // Element names come from localName, which SAX fills only when the parser is
        // namespace-aware. Matching ignores case.
        if (localName.equalsIgnoreCase("region")) {
            // name must be the first attribute. Otherwise no label is added, and later elements
            // update the previously selected one.
            if(attributes.getLocalName(0).equalsIgnoreCase("name")) {
                TileMapLayer.currentLayer.mapInfos.add(new MapLabel(attributes.getValue(0)));                
                // Later elements write to the label at mapInfoSelection, so they must follow their
                // region element.
                TileMapLayer.currentLayer.mapInfoSelection = TileMapLayer.currentLayer.mapInfos.size()-1;
            }
        } else if (localName.equalsIgnoreCase("area")) {
            // Expects at least four attributes, because getLocalName returns null past the last
            // one. The four may come in any order.
            for(int i=0;i<4;i++){
                if(attributes.getLocalName(i).equalsIgnoreCase("latn")) {
                    // Degrees to 1e-8 radians, truncated toward zero: 1.0 gives 1745329 and -0.5
                    // gives -872664.
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).bounds.top = (int)z;
                }
                if(attributes.getLocalName(i).equalsIgnoreCase("lats")) {
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).bounds.bottom = (int)z;
                }
                if(attributes.getLocalName(i).equalsIgnoreCase("lonw")) {
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).bounds.left = (int)z;
                }
                if(attributes.getLocalName(i).equalsIgnoreCase("lone")) {
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).bounds.right = (int)z;
                }
            }
        } else if (localName.equalsIgnoreCase("point")) {
            // Expects at least two attributes, in either order.
            for(int i=0;i<2;i++){
                if(attributes.getLocalName(i).equalsIgnoreCase("lat")) {
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).position.y = (int)z;
                }
                if(attributes.getLocalName(i).equalsIgnoreCase("lon")) {
                    double z = Double.parseDouble(attributes.getValue(i)) * 1.7453292519943295E06;
                    ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).position.x = (int)z;
                }
            }
        } else if (localName.equalsIgnoreCase("zoom")) {
            // Only the first attribute is read, so one zoom element sets either minZoom (from) or
            // maxZoom (to), never both.
            if(attributes.getLocalName(0).equalsIgnoreCase("from")) {
                ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).minZoom = Integer.parseInt(attributes.getValue(0));
            }
            if(attributes.getLocalName(0).equalsIgnoreCase("to")) {
                ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).maxZoom = Integer.parseInt(attributes.getValue(0));
            }
        } else if (localName.equalsIgnoreCase("height")) {
            // The flag tells characters() that it is inside a height element; it is cleared at the
            // closing tag.
            TileMapLayer.currentLayer.inHeightElement = true;
        }
    }

    /**
     * Called at the end of every XML element.
     * <p>
     * When a {@code &lt;/height&gt;} closing tag is found and the
     * {@code inHeightElement} is still set, it is cleared.
     * </p>
     *
     * @param namespaceURI Namespace URI (unused).
     * @param localName Local element name.
     * @param qName Qualified name (unused).
     */
    public void endElement(String namespaceURI, String localName, String qName) {
        if ( localName.equalsIgnoreCase("height") ) {
            if(TileMapLayer.currentLayer.inHeightElement)
                TileMapLayer.currentLayer.inHeightElement = false;
        }
    }

    /**
     * Character data callback.
     * <p>
     * If {@code inHeightElement} is set (i.e. we are inside a {@code &lt;height&gt;} element),
     * the character data is parsed as an integer, multiplied by 100 and stored
     * as the priority of the current map label.
     * </p>
     *
     * @param chars  Character array.
     * @param start  Start offset in the array.
     * @param length Number of characters to read.
     */
    public void characters(char[] chars, int start, int length) {
        // Each call parses its own chunk, so the value must be plain digits with no surrounding
        // whitespace. For example, 12 gives priority 1200.
        if(TileMapLayer.currentLayer.inHeightElement) {
            ((MapLabel) TileMapLayer.currentLayer.mapInfos.get(TileMapLayer.currentLayer.mapInfoSelection)).priority = 100 * Integer.parseInt(new String(chars,start,length));
        }
    }

    /** Not used; required by {@link ContentHandler}. */
    public void endDocument() {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void endPrefixMapping(String arg0) {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void ignorableWhitespace(char[] arg0, int arg1, int arg2) {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void processingInstruction(String arg0, String arg1) {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void setDocumentLocator(Locator arg0) {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void skippedEntity(String arg0) {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void startDocument() {
    }

    /** Not used; required by {@link ContentHandler}. */
    public void startPrefixMapping(String arg0, String arg1) {
    }
}
