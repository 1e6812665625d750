package com.galveto.outputgenerator.utils;

import com.galveto.utils.xml.DOMHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class will parse the provided files and resolve the key references for the files that contains keyref
 * or conkeyref attributes.
 * 
 */
public class KeyrefResolver {

  /**
   * Logger object for this class
   */
  private static Logger logger = Logger.getLogger(KeyrefResolver.class);

  /**
   * Image file extension string.
   */
  private static final String IMAGE_EXTENSION = ".image";

  /**
   * Resource file extension string.
   */
  private static final String RESOURCE_EXTENSION = ".res";

  /**
   * Content folder path string.
   */
  private static final String CONTENT_FOLDER_PATH = "/content/";

  /**
   * Href topic id separator string.
   */
  private static final String HREF_TOPIC_ID_SEPARATOR = "#";

  /**
   * Keyref element id separator string.
   */
  private static final String KEYREF_ELEMENT_ID_SEPARATOR = "/";

  /**
   * Field that tells if the files left with broken key reference will be clean, removing the keyref attribute if
   * necessary.
   */
  private boolean cleanRef = false;

  /**
   * List of files to process.
   */
  private List<String> files = new ArrayList<String>();

  /**
   * Error list.
   */
  private List<String> errors = new ArrayList<String>();

  /**
   * Key mapping properties.
   */
  private Properties keyMapping = new Properties();

  /**
   * Folder of the map that defines each key whose href is relative to that map.
   */
  private Properties keyFolders = new Properties();

  /**
   * This constructor initializes with the references filepath value.
   * 
   * @param filepath referenced filepath.
   */
  public KeyrefResolver(String filepath) {
    // Delegates with cleanRef off, so keys with no definition are only logged and their attributes
    // left in place.
    this(filepath, false);
  }

  /**
   * This constructor initializes with the references filepath value.
   * 
   * @param filepath referenced filepath.
   * @param cleanRef referenced cleanRef value.
   */
  public KeyrefResolver(String filepath, boolean cleanRef) {
    this.files.add(filepath);
    this.cleanRef = cleanRef;
  }

  /**
   * This constructor initializes with the file and cleanRef value.
   * 
   * @param files file list.
   * @param cleanRef referenced cleanRef value.
   */
  public KeyrefResolver(List<String> files, boolean cleanRef) {
    // The caller's list is kept as given, not copied; later changes to it show up when resolveKeys
    // runs.
    this.files = files;
    this.cleanRef = cleanRef;
  }

  /**
   * Returns the error list.
   * 
   * @return the error list.
   */
  public List<String> getErrors() {
    return errors;
  }
  
  /**
   * This method will resolve all keyrefs for all files in the list and the files they reference.
   */
  public void resolveKeys() {
    // One factory is shared by both passes and every recursive call.
    DocumentBuilderFactory builder = new DocumentBuilderFactory(false);
    logger.info("Resolving keyrefs for " + files.size() + " files");
    // Declared outside the try so each catch can name the file that was being handled when the
    // failure occurred.
    File file = null;
    try {
      Set<String> processed = new HashSet<String>();
      logger.info("Loading key definitions...");
      // All key definitions are collected before any reference is resolved, so a key defined in a
      // later map still resolves in earlier files.
      for (String filepath : files) {
        file = new File(filepath);
        // Canonical paths make two spellings of the same file count as one entry.
        if (!processed.contains(file.getCanonicalPath())) {
          loadKeydefs(file, builder, processed);
        }
      }
      logger.info("Key definitions loaded from " + processed.size() + " maps");
      
      // The set is emptied so the second pass revisits maps already read in the first pass.
      processed.clear();
      logger.info("Resolving key references...");
      for (String filepath : files) {
        file = new File(filepath);
        if (!processed.contains(file.getCanonicalPath())) {
          resolveKeyrefs(file, builder, processed);
        }
      }
      logger.info("Key references resolved for " + processed.size() + " files");
      
      logger.info("Key resolution completed");
    } catch (TransformerException e) {
      logger.error("Unable to execute XPATH on file [" + file.getName() + "]", e);
      errors.add("Unable to execute XPATH on file [" + file.getName() + "]: " + e.getMessage());
    } catch (IOException e) {
      logger.error("Unable to read from file [" + file.getName() + "]", e);
      errors.add("Unable to read from file [" + file.getName() + "]: " + e.getMessage());
    } catch (Exception e) {
      logger.error("Unable to parse provided document or one of it's child [" + file.getName() + "]", e);
      errors.add("Unable to parse provided document or one of it's child [" + file.getName() + "]: " + e.getMessage());
    }
  }

  /**
   * This method will read the provided file parsing for keydef elements into the keyMapping properties file.
   * Once the information is loaded, it will look for all project deliverables and submaps, if any, containing
   * keydefs (recursively).
   * 
   * @param file The source file to load the keydefs and keyrefs from.
   * @param builder The document builder factory.
   * @param processed Set of already processed files.
   * @throws Exception if any type of exception is thrown.
   */
  private void loadKeydefs(File file, DocumentBuilderFactory builder, Set<String> processed) throws Exception {
    logger.debug("Loading keydefs from " + file.getName());
    Document document = builder.parseFile(file.getCanonicalPath());
    // Keydef
    NodeList keydefNodes = XPathAPI.selectNodeList(document, "//*[contains(@class, ' mapgroup-d/keydef ')][@keys][@href]");
    int len = keydefNodes.getLength();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) keydefNodes.item(i);
      String keys = elem.getAttribute("keys").trim();
      String href = elem.getAttribute("href").trim();
      if (keys.length() > 0 && href.length() > 0) {
        // Keys are split on single spaces, so keys="a b" maps both a and b to the same href. A key
        // defined again in a later map replaces the earlier href.
        String[] aKeys = keys.split(" ");
        for (String key : aKeys) {
          keyMapping.put(key, href);
          // A local relative href is relative to this map; it is made relative to each file that uses the key.
          if (!href.contains(":") && !href.startsWith("/") && !elem.getAttribute("scope").equals("external")) {
            keyFolders.put(key, file.getAbsoluteFile().getParent());
          } else {
            keyFolders.remove(key);
          }
        }
      }
    }
    // Avoid infinite loop when the files contain a cyclic reference.
    processed.add(file.getCanonicalPath());
    // Project Deliverable
    NodeList projectFiles = XPathAPI.selectNodeList(document, "//*[contains(@class, ' project/fullpath ')]");
    len = projectFiles.getLength();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) projectFiles.item(i);
      String ref = elem.getTextContent().trim();
      if (ref.length() > 0) {
        // Cuts the first nine characters, the length of "/content/". For example
        // "/content/maps/a.ditamap" becomes "maps/a.ditamap". Text shorter than nine characters
        // throws and ends the run.
        ref = ref.substring(CONTENT_FOLDER_PATH.length());
        logger.debug("Project deliverable ref=" + ref);
        // Deliverable paths are resolved against the parent of the project file's folder, not the
        // folder itself.
        File subMap = new File(file.getParentFile().getParentFile(), ref);
        if (!processed.contains(subMap.getCanonicalPath())) {
          loadKeydefs(subMap, builder, processed);
        }
      }
    }
    // Submap
    NodeList maprefNodes = XPathAPI.selectNodeList(document,
            "//*[contains(@class, ' map/topicref ')][not(contains(@class, ' mapgroup-d/keydef '))][@format='ditamap'][@href]");
    len = maprefNodes.getLength();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) maprefNodes.item(i);
      String href = elem.getAttribute("href").trim();
      if (href.length() > 0) {
        // Submap hrefs are resolved against the folder of the map that references them.
        File subMap = new File(file.getParentFile(), href);
        if (!processed.contains(subMap.getCanonicalPath())) {
          loadKeydefs(subMap, builder, processed);
        }
      }
    }
  }

  /**
   * This method will parse the file looking for the list of attributes provided. If any of those are found, then it
   * will return true; false is returned otherwise.
   * 
   * @param file The provided file to parse for any of the attributes.
   * @param attrs The set of attributes to look for.
   * @return true if any of the attributes are found in the file or the file could not be opened or parsed; false
   *         otherwise.
   */
  private boolean containsRequiredAttributes(File file, Set<String> attrs) {
    XMLEventReader eventReader = null;
    InputStream is = null;
    try {
      // First create a new XMLInputFactory
      is = new FileInputStream(file);
      XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      // Setup the event reader
      eventReader = inputFactory.createXMLEventReader(is);
      return readAttributes(eventReader, attrs);
    } catch (XMLStreamException e) {
      logger.error("Unable to parse file using StAX.", e);
    } catch (FileNotFoundException e) {
      logger.error("Unable to retrieve file.", e);
    } finally {
      if (eventReader != null) {
        try {
          eventReader.close();
        } catch (XMLStreamException e) {}
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }
    // Reached only after an exception.
    return true;
  }

  /**
   * This method will parse the provided event reader looking for any of the given attributes.
   * 
   * @param eventReader The input file using event reader.
   * @param attrs The list of attributes to look for in the input file.
   * @return true if any of the attributes are found in the input file; false otherwise.
   */
  private boolean readAttributes(XMLEventReader eventReader, Set<String> attrs) {
    try {
      while (eventReader.hasNext()) {
        XMLEvent event = eventReader.nextEvent();
        if (event.isStartElement()) {
          StartElement startElement = event.asStartElement();
          Iterator<Attribute> attributes = startElement.getAttributes();
          while (attributes.hasNext()) {
            Attribute attribute = attributes.next();
            // QName.toString gives "{uri}name" for namespaced attributes, so only attributes
            // without a namespace match the plain names in attrs.
            String currAttrName = attribute.getName().toString();
            if (attrs.contains(currAttrName)) {
              return true;
            }
          }
        }
      }
    } catch (XMLStreamException e) {
      logger.error("Unable to parse file using StAX.", e);
    }
    return false;
  }

  /**
   * This method will process the file looking for keyrefs to resolve. The resolution will take the next format:
   * "keyref" to "href" + keydef key as element id. And, "conkeyref" to "conref".
   * 
   * @param file The file to process for dita files.
   * @param builder The document builder factory.
   * @param processed Set of already processed files.
   * @throws Exception if any type of exception is thrown.
   */
  private void resolveKeyrefs(File file, DocumentBuilderFactory builder, Set<String> processed) throws Exception {
    logger.debug("Resolving keyrefs on " + file.getName());
    // Keep control of processed files.
    processed.add(file.getCanonicalPath());
    if (!file.isFile()) { 
      logger.error("The file " + file.getCanonicalPath() + " does not exist");
      return;
    }
    // Do nothing in case of image or resource files.
    if (file.getName().endsWith(IMAGE_EXTENSION) || file.getName().endsWith(RESOURCE_EXTENSION)) {
      logger.debug("File skipped: image or resource [" + file.getName() + "]");
      return;
    }
    // DITA or XML files are only processed if they contain any reference attribute.
    if (file.getName().endsWith(".dita") || file.getName().endsWith(".xml")) {
      Set<String> attrs = new HashSet<String>();
      attrs.add("keyref");
      attrs.add("conkeyref");
      attrs.add("href");
      attrs.add("conref");
      attrs.add("mapref");
      if (!containsRequiredAttributes(file, attrs)) {
        return;
      }
    }

    Document document = null;
    try {
      document = builder.parseFile(file.getCanonicalPath());
    } catch (Exception e) {
      logger.error("Error parsing XML document + [" + file.getCanonicalPath() + "]", e);
      return;
    }

    // Execute any operation needed before processing attributes
    boolean modified = beforeReplaceAttributes(document);

    // Replacing element attributes keyref/conkeyref.
    NodeList keyrefs = XPathAPI.selectNodeList(document, "//*[@keyref or @conkeyref]");
    int len = keyrefs.getLength();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) keyrefs.item(i);
      // On navref elements only keyref is rewritten, to mapref; a conkeyref there is left as is.
      if (elem.getAttribute("class").contains(" map/navref ")) {
        //Changing mapref value
        if (replaceAttribute(elem, "keyref", "mapref", file)) {
          modified = true;
        }
      } else {
        //Changing href value
        if (replaceAttribute(elem, "keyref", "href", file)) {
          modified = true;
        }
        //Changing conref value
        if (replaceAttribute(elem, "conkeyref", "conref", file)) {
          modified = true;
        }
      } 
    }

    // Remove the containerref element when it's a ditamap.
    if (file.getName().endsWith(".ditamap")) {
      // Only the first containerref is removed, and it is matched by element name, not by class.
      Element containerRef = (Element) XPathAPI.selectSingleNode(document, "//containerref");
      if (containerRef != null) {
        containerRef.getParentNode().removeChild(containerRef);
        modified = true;
      }
    }

    // Saving back the file if changed.
    if (modified) {
      // The source file is overwritten in place before its references are followed.
      FileOutputStream saveTo = new FileOutputStream(file);
      saveTo.write(DOMHelper.asByteArray(document));
      saveTo.close();
      logger.debug("File " + file.getName() + " saved");
    }

    // Recursively process project files
    if (file.getName().endsWith(".project")) {
      // Deliverable paths are handled the same way as in loadKeydefs.
      NodeList projectFiles = XPathAPI.selectNodeList(document, "//*[contains(@class, ' project/fullpath ')]");
      len = projectFiles.getLength();
      for (int i = 0; i < len; i++) {
        Element elem = (Element) projectFiles.item(i);
        String ref = elem.getTextContent().trim();
        if (ref.length() > 0) {
          ref = ref.substring(CONTENT_FOLDER_PATH.length());
          logger.debug("Project deliverable ref=" + ref);
          File subMap = new File(file.getParentFile().getParentFile(), ref);
          if (!processed.contains(subMap.getCanonicalPath())) {
            resolveKeyrefs(subMap, builder, processed);
          }
        }
      }
    }

    // Recursively process referenced files.
    NodeList hrefs = XPathAPI.selectNodeList(document, "//*[@href or @mapref or @conref][not(@scope='external')]");
    len = hrefs.getLength();
    for (int i = 0; i < len; i++) {
      Element elem = (Element) hrefs.item(i);
      // We have possible three files to look for contained in the href, conref and mapref attributes.
      Set<String> refs = new HashSet<String>();
      // The set drops a duplicate when two attributes name the same file. An empty attribute
      // gives null, hence the null check below.
      refs.add(extractFileName(elem.getAttribute("href").trim()));
      refs.add(extractFileName(elem.getAttribute("conref").trim()));
      refs.add(extractFileName(elem.getAttribute("mapref").trim()));
      // Now look each of them a separate references.
      for (String ref : refs) {
        if (ref != null) {
          if (ref.endsWith(IMAGE_EXTENSION) || ref.endsWith(RESOURCE_EXTENSION)) {
            logger.debug("Reference skipped: image or resource [" + ref + "]");
            continue;
          }
          // Any reference containing a colon is treated as external and is not followed.
          if (ref.contains(":")) {
            logger.warn("External reference '" + ref + "' found in " + file.getName());
            continue;
          }
          // Failures here, including those inside the nested call, are logged and the loop
          // continues. Only a failure on a top-level file ends the run.
          try {
            File refFile = new File(file.getParentFile(), ref);
            if (!processed.contains(refFile.getCanonicalPath())) {
              resolveKeyrefs(refFile, builder, processed);
            }
          } catch (Exception e) {
            logger.error("Error creating file object '" + ref + "'", e);
          }
        }
      }
    }
  }

  /**
   * This method can be overwritten by child classes to perform additional operations before processing attributes
   * of a document. Such as removing unwanted elements, etc.
   * 
   * @param document the document to process.
   * @return true if at least one element was modified.
   * @throws TransformerException if an error occurs
   */
  protected boolean beforeReplaceAttributes(Document document) throws TransformerException {
    return false;
  }

  /**
   * This method will replace the keyref attribute by href and the element id of the key map or conkeyref to conref
   * attributes. It will also look for key mapping to resolve any keyrefs.
   * 
   * @param elem The current element to replace the attribute.
   * @param attrName Attribute name that will be replaced.
   * @param replaceAttr Replaced attribute.
   * @param file The file holding the element; the href is made relative to its folder.
   * @return true if the attribute was replaced, false otherwise.
   */
  private boolean replaceAttribute(Element elem, String attrName, String replaceAttr, File file) {
    // A missing attribute reads as "", which leaves nothing to replace and returns false.
    String keyref = elem.getAttribute(attrName).trim();
    String elementId = "";
    if (keyref.contains(KEYREF_ELEMENT_ID_SEPARATOR)) {
      // Example: "prod/title" gives key "prod" and elementId "/title". With prod mapped to
      // "t/p.dita" from the file's folder, the result is "t/p.dita#prod/title". With prod mapped to
      // "t/p.dita#x", it is "t/p.dita#x/title".
      elementId = keyref.substring(keyref.indexOf(KEYREF_ELEMENT_ID_SEPARATOR));
      keyref = keyref.substring(0, keyref.indexOf(KEYREF_ELEMENT_ID_SEPARATOR));
    }
    // A value starting with "/" leaves an empty key and is not replaced.
    if (keyref.length() > 0) {
      // If the key is already mapped to a file, then change the attribute, otherwise leave as is.
      if (keyMapping.containsKey(keyref)) {
        String href = (String) keyMapping.get(keyref);
        if (keyFolders.containsKey(keyref)) {
          href = file.getAbsoluteFile().getParentFile().toPath().normalize()
              .relativize(new File(keyFolders.getProperty(keyref), href).toPath().normalize()).toString().replace(File.separatorChar, '/');
        }
        if (elementId.length() > 0 && !href.contains(HREF_TOPIC_ID_SEPARATOR)) {
          elementId = HREF_TOPIC_ID_SEPARATOR + keyref + elementId;
        }
        elem.setAttribute(replaceAttr, href + elementId);
        elem.removeAttribute(attrName);
        return true;
      } else {
        logger.warn(file.getName() + ": key \"" + keyref + "\" not defined in container");
        // With cleanRef set, the unknown key attribute is dropped. For href, the key itself
        // becomes the href and is marked external so the reference walk skips it. For conref and
        // mapref, nothing is added.
        if (cleanRef) {
          elem.removeAttribute(attrName);
          if (replaceAttr.equals("href")) {
            // point to non existent file and add scope external
            elem.setAttribute(replaceAttr, keyref);
            elem.setAttribute("scope", "external");
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * This method will obtain the reference file name by removing the element id part of the reference.
   * 
   * @param ref Original file reference including element id.
   * @return A string containing the referenced file's name or null if no reference was found.
   */
  private String extractFileName(String ref) {
    // "a.dita#t1/p" gives "a.dita", and "#t1" gives "" rather than null.
    if (ref.length() > 0) {
      if (ref.contains(HREF_TOPIC_ID_SEPARATOR)) {
        ref = ref.substring(0, ref.indexOf(HREF_TOPIC_ID_SEPARATOR));
      }
      return ref;
    }
    return null;
  }
}
