/*
 * Builds named OutputType definitions from the outputtypes.xml classpath resource, then from an
 * optional client/outputtypes.xml whose entries replace system entries of the same name. Digester
 * calls these methods when an element ends, so nested elements fire first. Each parameter is
 * gathered by addParameter, and the enclosing preprocessor's addPreprocessor takes that list and
 * clears it. The renderer element sets the renderer, and addOutputTypes then packs the collected
 * preprocessors and renderer into an OutputType and clears them. Preprocessor and renderer names
 * are resolved through PreprocessorReader and RendererReader as they are read.
 */
package com.galveto.outputgenerator.configuration;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.preprocessor.Parameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class OutputTypeReader {

  private static Logger logger = Logger.getLogger(OutputTypeReader.class);
  /**
   * These fields carry state between digester callbacks and are cleared once used.
   */
  private RendererReader.Renderer renderer = null;
  /**
   * Null between output types, so an output type without preprocessor elements gets a null list
   * rather than an empty one.
   */
  private List<PreprocessorReader.ConfiguredPreprocessor> preprocessors = null;
  /**
   * Null between preprocessors, so a preprocessor without parameter elements is built with null
   * parameters.
   */
  private List<Parameter> parameters = null;
  /**
   * Keyed by output type name; a second definition with the same name, from either file, replaces
   * the first.
   */
  private Map<String, OutputTypeReader.OutputType> outputTypes = new HashMap<String, OutputTypeReader.OutputType>();
  private static final String FILENAME = "/outputtypes.xml";
  private static OutputTypeReader _instance = null;

  public static OutputTypeReader getInstance() throws SystemException {
    if (_instance == null) {
      _instance = new OutputTypeReader();
    }
    return _instance;
  }

  private OutputTypeReader() throws SystemException {
    try {
      Digester digester = retrieveDigester();
      logger.debug("Reading system configuration " + FILENAME);
      digester.parse(this.getClass().getResourceAsStream(FILENAME));

      try {
        // A fresh Digester is needed because the first has consumed its stream. An IOException
        // from the client file is ignored, while a parse error there fails the load.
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

    // The name, timeout and system attributes are converted to String, Long and Boolean before
    // addOutputTypes runs.
    digester.addCallMethod("outputtypes/outputtype", "addOutputTypes", 3, new String[]{
              "java.lang.String", "java.lang.Long", "java.lang.Boolean"
            });
    digester.addCallParam("outputtypes/outputtype", 0, "name");
    digester.addCallParam("outputtypes/outputtype", 1, "timeout");
    digester.addCallParam("outputtypes/outputtype", 2, "system");

    digester.addCallMethod("outputtypes/outputtype/preprocessing/preprocessor", "addPreprocessor", 2, new String[]{
              "java.lang.String", "java.lang.Boolean"
            });
    digester.addCallParam("outputtypes/outputtype/preprocessing/preprocessor", 0, "name");
    digester.addCallParam("outputtypes/outputtype/preprocessing/preprocessor", 1, "chained");

    digester.addCallMethod("outputtypes/outputtype/preprocessing/preprocessor/parameters/parameter", "addParameter", 2, new String[]{
              "java.lang.String", "java.lang.String"
            });
    digester.addCallParam("outputtypes/outputtype/preprocessing/preprocessor/parameters/parameter", 0, "name");
    digester.addCallParam("outputtypes/outputtype/preprocessing/preprocessor/parameters/parameter", 1, "value");

    digester.addCallMethod("outputtypes/outputtype/renderer", "addRenderer", 1, new String[]{
              "java.lang.String"
            });
    digester.addCallParam("outputtypes/outputtype/renderer", 0);
    return digester;
  }

  public Map<String, OutputTypeReader.OutputType> getOutputTypes() {
    return outputTypes;
  }

  /**
   * The renderer field is cleared here, so an outputtype without its own renderer element has none.
   */
  public void addOutputTypes(String name, Long timeout, Boolean system) {
    // For an outputtype with two preprocessor elements and a renderer, the list holds both
    // preprocessors in document order, and the renderer is the one addRenderer resolved. Timeout
    // and system are unboxed into the OutputType's primitive fields.
    OutputTypeReader.OutputType type = new OutputTypeReader.OutputType(name, timeout, system, preprocessors, renderer);
    outputTypes.put(name, type);
    preprocessors = null;
    renderer = null;
  }

  public void addPreprocessor(String name, Boolean chained) throws SystemException {
    if (preprocessors == null) {
      preprocessors = new ArrayList<PreprocessorReader.ConfiguredPreprocessor>();
    }

    try {
      // The definition is looked up by name from PreprocessorReader; a lookup that throws
      // ClassNotFoundException is reported with the name below.
      PreprocessorReader.Preprocessor preprocessor = PreprocessorReader.getInstance().getPreprocessor(name);

      if (chained == null) {
        // A preprocessor written without a chained attribute is treated as unchained.
        chained = new Boolean(false);
      }

      // Copies the shared definition's name, class, system definitions and user parameter
      // container, then adds the chained flag and parameters for this output type.
      PreprocessorReader.ConfiguredPreprocessor cp = new PreprocessorReader.ConfiguredPreprocessor(preprocessor.getName(),
              preprocessor.getClassname(),
              preprocessor.getSystemdefs(),
              preprocessor.getUserParameterContainer(),
              chained,
              parameters);

      // Cleared so the next preprocessor starts with no parameters of its own.
      parameters = null;
      preprocessors.add(cp);
    } catch (ClassNotFoundException e) {
      throw new SystemException("Unable to resolve preprocessor name [" + name + "] to a class : " + e.getMessage(), null);
    }
  }

  public void addParameter(String name, String value) {
    if (parameters == null) {
      parameters = new ArrayList<Parameter>();
    }

    parameters.add(new Parameter(name, value));
  }

  public void addRenderer(String renderer) throws SystemException {
    // Resolves the element's text through RendererReader; the result waits in the field until the
    // enclosing outputtype element ends.
    this.renderer = RendererReader.getInstance().getRenderer(renderer);
  }

  /**
   * Holds one output type's settings; as an inner class, each instance keeps a reference to the
   * reader that built it.
   */
  public class OutputType {

    private String name;
    private long timeout;
    private boolean system = false;
    private List<PreprocessorReader.ConfiguredPreprocessor> preprocessors;
    private RendererReader.Renderer renderer;

    /**
     * The preprocessors list is stored as passed, so it is the same list object the reader
     * assembled.
     */
    public OutputType(String name, long timeout, boolean system, List<PreprocessorReader.ConfiguredPreprocessor> preprocessors, RendererReader.Renderer renderer) {
      this.name = name;
      this.timeout = timeout;
      this.preprocessors = preprocessors;
      this.renderer = renderer;
      this.system = system;
    }

    public List<PreprocessorReader.ConfiguredPreprocessor> getPreprocessors() {
      return preprocessors;
    }

    public void setPreprocessors(List<PreprocessorReader.ConfiguredPreprocessor> preprocessors) {
      this.preprocessors = preprocessors;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public long getTimeout() {
      return timeout;
    }

    public void setTimeout(long timeout) {
      this.timeout = timeout;
    }

    public boolean isSystem() {
      return system;
    }

    public void setSystem(boolean system) {
      this.system = system;
    }

    public RendererReader.Renderer getRenderer() {
      return renderer;
    }

    public void setRenderer(RendererReader.Renderer renderer) {
      this.renderer = renderer;
    }

    @Override
    public String toString() {
      return "OutputType{" + "name='" + name + '\'' + ", timeout=" + timeout + ", system=" + system + ", preprocessors=" + preprocessors + ", renderer=" + renderer + '}';
    }
  }
}
