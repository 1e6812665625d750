/*
 * Builds a registry of Packager instances from the inputtypes.xml classpath resource, then from an
 * optional client/inputtypes.xml. Each inputtype element names the type it applies to, a packager
 * name and a class, and addInputType instantiates that class and files it under the type. One type
 * can therefore hold several packagers, and client entries are added alongside the system ones
 * rather than replacing them. Lookups go by type through getInputTypes or by packager name through
 * getPackager.
 */
package com.galveto.outputgenerator.configuration;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.packager.Packager;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections4.map.MultiValueMap;
import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class InputTypeReader {

  private static Logger logger = Logger.getLogger(InputTypeReader.class);
  private static final String FILENAME = "/inputtypes.xml";
  private MultiValueMap<String, Packager> inputTypes = new MultiValueMap<String, Packager>();
  private static InputTypeReader _instance = null;

  public static InputTypeReader getInstance() throws SystemException {
    if (_instance == null) {
      _instance = new InputTypeReader();
    }
    return _instance;
  }

  private InputTypeReader() throws SystemException {
    try {
      Digester digester = retrieveDigester();
      logger.debug("Reading system configuration " + FILENAME);
      digester.parse(this.getClass().getResourceAsStream(FILENAME));

      try {
        // A fresh Digester is built because the first has consumed its stream. An IOException from
        // the client file is ignored, but a SAXException there still reaches the outer catch and
        // fails the whole load.
        digester = retrieveDigester();
        logger.debug("Reading client configuration /client" + FILENAME);
        digester.parse(this.getClass().getResourceAsStream("/client" + FILENAME));
      } catch (IOException e) { // client configuration file is optional
      }
    } catch (IOException e) {
      throw new SystemException("[" + FILENAME + "] Configuration Error : " + e.getMessage(), null);
    } catch (SAXException e) {
      throw new SystemException("[" + FILENAME + "] Configuration Error : " + e.getMessage(), null);
    }
  }

  private Digester retrieveDigester() {
    Digester digester = new Digester();
    digester.push(this);

    // The appliesTo attribute becomes the map key, and name and class describe the packager
    // created for it.
    digester.addCallMethod("inputtypes/inputtype", "addInputType", 3, new String[]{
              "java.lang.String", "java.lang.String", "java.lang.String"
            });
    digester.addCallParam("inputtypes/inputtype", 0, "appliesTo");
    digester.addCallParam("inputtypes/inputtype", 1, "name");
    digester.addCallParam("inputtypes/inputtype", 2, "class");
    return digester;
  }

  /**
   * Scans every packager of every type and returns the first whose name matches ignoring case, or
   * null when none does.
   */
  public Packager getPackager(String name) {
    Iterator<Object> it = inputTypes.values().iterator();
    while (it.hasNext()) {
      Packager packager = (Packager) it.next();
      if (packager.getName().compareToIgnoreCase(name) == 0) {
        return packager;
      }
    }
    return null;
  }

  public Packager[] getInputTypes(String type) {
    Collection<Packager> collection = inputTypes.getCollection(type);
    if (collection == null) {
      // Unknown types yield an empty array, never null.
      return new Packager[0];
    }

    return collection.toArray(new Packager[collection.size()]);
  }

  public void addInputType(String type, String name, String _class) throws SystemException {
    try {
      // The named class needs a public no-argument constructor; a missing class or a failed
      // instantiation aborts loading as a SystemException.
      Packager packager = (Packager) Class.forName(_class).newInstance();
      packager.setName(name);
      inputTypes.put(type, packager);
    } catch (InstantiationException e) {
      throw new SystemException("Configuration Error : " + e.getMessage(), null);
    } catch (IllegalAccessException e) {
      throw new SystemException("Configuration Error : " + e.getMessage(), null);
    } catch (ClassNotFoundException e) {
      throw new SystemException("Configuration Error : " + e.getMessage(), null);
    }
  }
}
