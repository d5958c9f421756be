/*
 * Reads an update-description XML document with SAX and fills a ParsedDataSet with its version
 * name, version code and downloadable file name. startElement raises a flag when one of the three
 * element names opens, characters copies text into the data set while that flag is up, and
 * endElement lowers it again. startDocument creates a fresh data set, so getParsedData should be
 * read after the parse has finished.
 */
package com.obbefen.update;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlVersionContentHandler extends DefaultHandler{

  // =========================================== 
  // Fields 
  // =========================================== 
  private boolean inVersionName = false;
  private boolean inVersionCode = false;
  private boolean inDownloadableFileName = false;
  /**
   * Replaced at each startDocument, so a handler reused for a second parse returns only that
   * parse's values.
   */
  private ParsedDataSet parsedDataSet = new ParsedDataSet(); 
  private static final String APP_VERSION_TAG = "app-version";
  private static final String TAG_VERSION_NAME = "versionName";
  private static final String TAG_VERSION_CODE = "versionCode";
  private static final String TAG_DOWNLOADABLE_FILE_NAME = "downloadableFileName";
  
  // =========================================== 
  // Getter & Setter 
  // =========================================== 

  public ParsedDataSet getParsedData() {
    return this.parsedDataSet;
  }

  // =========================================== 
  // Methods 
  // =========================================== 
  @Override
  public void startDocument() throws SAXException {
    this.parsedDataSet = new ParsedDataSet();
  } 

  @Override
  public void endDocument() throws SAXException {
    // Nothing to do
  }

  /** Gets be called on opening tags like: 
   * <tag> 
   * Can provide attribute(s), when xml was like: 
   * <tag attribute="attributeValue">*/
  @Override
  public void startElement(String namespaceURI, String localName, 
      String qName, Attributes atts) throws SAXException {
    // Matching uses qName and ignores case, so an element named VERSIONCODE also counts; any other
    // element leaves all flags unchanged.
    if (qName.equalsIgnoreCase(TAG_VERSION_NAME)) {
      this.inVersionName = true;
    }
    else if (qName.equalsIgnoreCase(TAG_VERSION_CODE)) {
        this.inVersionCode = true;
    }
    else if (qName.equalsIgnoreCase(TAG_DOWNLOADABLE_FILE_NAME)) {
        this.inDownloadableFileName = true;
    }
  } 

  /** Gets be called on closing tags like: 
   * </tag> */
  @Override
  public void endElement(String namespaceURI, String localName, String qName) 
  throws SAXException {
    // Clearing the flag keeps text that follows the closing tag, such as line-break whitespace,
    // out of the stored value.
    if (qName.equalsIgnoreCase(TAG_VERSION_NAME)) {
      this.inVersionName = false; 
    } 
    else if (qName.equalsIgnoreCase(TAG_VERSION_CODE)) {
        this.inVersionCode = false;
    }
    else if (qName.equalsIgnoreCase(TAG_DOWNLOADABLE_FILE_NAME)) {
        this.inDownloadableFileName = false; 
    }
  } 

  /** Gets be called on the following structure: 
   * <tag>characters</tag> */ 
  @Override
  public void characters(char[] ch, int start, int length) { 
    // The parser may deliver an element's text in several chunks; the name and file name join them.
    if(this.inVersionName) {
    	String name = this.parsedDataSet.getVersionName();
    	// Null means no chunk has arrived yet, so the first chunk starts from an empty string;
    	// chunks "1." and "2" give "1.2".
    	this.parsedDataSet.setVersionName((name == null ? "" : name) + new String(ch, start, length));
    }
    if(this.inVersionCode) {
    	// Text that is not a plain integer, including surrounding whitespace, makes
    	// Integer.parseInt throw NumberFormatException out of the parse.
    	this.parsedDataSet.setVersionCode(Integer.parseInt(new String(ch, start, length)));
    }
    
    if(this.inDownloadableFileName) {
    	String file = this.parsedDataSet.getDownloadableFileName();
    	this.parsedDataSet.setDownloadableFileName((file == null ? "" : file) + new String(ch, start, length));
    }
  } 

}
