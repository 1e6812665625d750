package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.IxiaDocumentServices;
import com.ixia.textmlserver.TextmlserverError;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.ExternalReferenceTypes;
import com.galveto.utils.xml.sax.GenericSaxHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Utility class for TEXTML specific tasks.
 * 
 */
public class TEXTMLUtils {

  /**
   * Logger object for this class.
   */
  protected static Logger logger = Logger.getLogger(TEXTMLUtils.class);

  /**
   * Helper to retrieve the set of values for a given TEXTML index from a list of document. The list is a collection of
   * deliverables full reference fullpaths. Any external link is ignored.
   * 
   * @param documentService The IxiaDocumentServices instance to perform the server request.
   * @param refs A collection of deliverable full reference fullpaths to retrieve the index for.
   * @param version The particular document version to apply for each reference of the list.
   * @param indexName The index name where the retrieved set of values will be taken from.
   * @return A set of values for the given index.
   * @throws SystemException if the server request fails or the returned data cannot be parsed.
   */
  public static Set<String> retrieveValuesFromIndex(IxiaDocumentServices documentService, Collection<String> refs,
      int version, String indexName) throws SystemException {
    return retrieveValuesFromIndex(documentService, refs, version, indexName, false);
  }

  /**
   * Helper to retrieve the set of values for a given TEXTML index from a list of document. The list is a collection of
   * deliverables full reference fullpaths. Any external link is ignored.
   * 
   * @param documentService The IxiaDocumentServices instance to perform the server request.
   * @param refs A collection of deliverable full reference fullpaths to retrieve the index for.
   * @param version The particular document version to apply for each reference of the list.
   * @param indexName The index name where the retrieved set of values will be taken from.
   * @param useCollection Flag indicating if the full path will be prepend with the collection name.
   * @return A set of values for the given index.
   * @throws SystemException if the server request fails or the returned data cannot be parsed.
   */
  public static Set<String> retrieveValuesFromIndex(IxiaDocumentServices documentService, Collection<String> refs,
      int version, String indexName, boolean useCollection) throws SystemException {
    // Filled only when every record parses. A server error or a parse failure throws instead.
    Set<String> set = new HashSet<String>();
    // Skip external links
    List<String> toProcess = new ArrayList<String>();
    // External references are never sent to the server.
    for (String ref : refs) {
      if (!ExternalReferenceTypes.isExternalReferenceType(ref)) {
        toProcess.add(ref);
      }
    }

    // Field list for GetDocumentsData
    final String fieldList = "<?xml version=\"1.0\" encoding=\"UTF-16\" ?>" + "<fieldlist VERSION=\"" + version + "\">"
        + "<field NAME=\"" + indexName + "\" TYPE=\"Index\" />" + "</fieldlist>";

    // The field list requests the single named index at the given version for every path.
    logger.trace("Before GetDocumentsData");
    String[] fullpaths = toProcess.toArray(new String[toProcess.size()]);
    IxiaDocumentServices.ResultData[] datas = null;
    try {
       datas = documentService.GetDocumentsData(fullpaths, fieldList);
    } catch (TextmlserverError e) {
      logger.error("Unable to retrieve index [" + indexName + "]", e);
      throw new SystemException("Unable to retrieve index [" + indexName + "]: " + e.getMessage(), null);
    }
    logger.trace("After GetDocumentsData");

    for (IxiaDocumentServices.ResultData data : datas) {

      // Verifying record retrieved
      if (data.data == null) {
        // This might happen in the case of an external link, we might have a deliverable without a fullPath.
        logger.warn("Unable to retrieve reference "
            + "this might be normal in the case of an external link.");
      } else {
        // The whole response is lowercased before parsing, so the paths below are lowercase and
        // every returned value is lowercase too.
        data.data = data.data.toLowerCase();
        // Parsing the data to retrieve the index document
        List<String> required = new ArrayList<String>();
        required.add("/documentdata/@collection");
        required.add("/documentdata/index/list/elem");

        GenericSaxHandler gsh = new GenericSaxHandler(required);
        try {
          XMLReader xr = XMLReaderFactory.createXMLReader();
          xr.setContentHandler(gsh);
          xr.parse(new InputSource(new StringReader(data.data)));
        } catch (Exception e) {
          logger.error("Unable to parse index [" + indexName + "] data", e);
          throw new SystemException("Unable to parse index [" + indexName + "] data: " + e.getMessage(), null);
        }

        Collection<String> elems = gsh.selectNodeCollection("/documentdata/index/list/elem");
        if (elems != null) {
          for (String elem : elems) {
            if (!ExternalReferenceTypes.isExternalReferenceType(elem)) {
              String fullPath = elem;
              if (useCollection) {
                // The collection value is joined to the element directly, with no separator added.
                fullPath = gsh.selectSingleNode("/documentdata/@collection") + elem;
              }

              // The set removes values repeated across documents.
              set.add(fullPath);
            }
          }
        }
      }

    }
    return set;
  }
}
