/*
 * Loads server connection settings once from the outputgenerator.xml classpath resource into a
 * Configuration object. Digester rules map the server element's attributes and its docbase, user
 * and timeout children onto the callback methods below, which copy the values into Configuration
 * fields. Read or parse failures become a SystemException and leave _instance null, so a later
 * getInstance call tries loading again.
 */
package com.galveto.outputgenerator.configuration;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.crypto.CryptoHelper;

import java.io.IOException;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class ConfigurationReader {

  private static Logger logger = Logger.getLogger(ConfigurationReader.class);
  private static final String FILENAME = "/outputgenerator.xml";
  private static ConfigurationReader _instance = null;
  private Configuration configuration = new Configuration();

  public static ConfigurationReader getInstance() throws SystemException {
    if (_instance == null) {
      _instance = new ConfigurationReader();
    }
    return _instance;
  }

  private ConfigurationReader() throws SystemException {
    Digester digester = new Digester();
    // The reader itself is the root object, so each call rule below invokes its method on this
    // instance.
    digester.push(this);

    // The five attributes are converted to the listed types before addServer runs; each call
    // overwrites all five server fields at once.
    digester.addCallMethod("outputgenerator/textml", "addServer", 5,
            new String[]{"java.lang.String", "java.lang.Integer", "java.lang.Boolean", "java.lang.Integer", "java.lang.Boolean"});
    digester.addCallParam("outputgenerator/textml", 0, "address");
    digester.addCallParam("outputgenerator/textml", 1, "port");
    digester.addCallParam("outputgenerator/textml", 2, "forceupdate");
    digester.addCallParam("outputgenerator/textml", 3, "version");
    digester.addCallParam("outputgenerator/textml", 4, "secure");

    digester.addCallMethod("outputgenerator/textml/docbase", "setDocbase", 1, new String[]{
              "java.lang.String"
            });
    // A parameter rule without an attribute name takes the element's body text, so docbase and
    // timeout are written as element content.
    digester.addCallParam("outputgenerator/textml/docbase", 0);

    digester.addCallMethod("outputgenerator/textml/user", "addUser", 3, new String[]{
              "java.lang.String", "java.lang.String", "java.lang.String"
            });
    digester.addCallParam("outputgenerator/textml/user", 0, "domain");
    digester.addCallParam("outputgenerator/textml/user", 1, "name");
    digester.addCallParam("outputgenerator/textml/user", 2, "password");

    digester.addCallMethod("outputgenerator/textml/timeout", "setTimeout", 1, new String[]{
              "java.lang.Long"
            });
    digester.addCallParam("outputgenerator/textml/timeout", 0);

    try {
      logger.debug("Reading " + FILENAME);
      digester.parse(this.getClass().getResourceAsStream(FILENAME));
    } catch (IOException e) {
      throw new SystemException("Configuration Error : " + e.getMessage(), null);
    } catch (SAXException e) {
      throw new SystemException("Configuration Error : " + e.getMessage(), null);
    }
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void addServer(String address, int port, Boolean forceupdate, Integer version, Boolean secure) {
    configuration.address = address;
    configuration.port = port;
    configuration.forceupdate = forceupdate;
    configuration.version = version;
    configuration.secure = secure;
  }

  public void setDocbase(String docbase) {
    configuration.docbase = docbase;
  }

  public void addUser(String domain, String name, String password) {
    configuration.domain = domain;
    configuration.username = name;
    configuration.password = password;
  }

  public void setTimeout(Long timeout) {
    configuration.timeout = timeout;
  }

  public class Configuration {

    /**
     * These defaults hold only while no server element has been read; once addServer runs, its
     * arguments replace all five.
     */
    protected String address = "localhost";
    protected int port = 1099;
    protected boolean forceupdate = false;
    protected int version = 3;
    protected boolean secure = false;
    protected String docbase;
    /**
     * The domain defaults to empty, while username, password and docbase stay null until their
     * elements are read.
     */
    protected String domain = "";
    protected String username;
    protected String password;
    protected long timeout;

    public String getDomain() {
      return domain;
    }

    public String getAddress() {
      return address;
    }

    public void setAddress(String address) {
      this.address = address;
    }

    public int getPort() {
      return port;
    }

    public int getVersion() {
      return version;
    }

    public void setSecure(boolean secure) {
      this.secure = secure;
    }

    public boolean getSecure() {
      return secure;
    }

    public boolean isForceupdate() {
      return forceupdate;
    }

    public String getDocbase() {
      return docbase;
    }

    public String getUsername() {
      return username;
    }

    public String getPassword() {
      // A password that starts with the CryptoHelper.getMagic() prefix is stored encrypted: the
      // prefix is stripped and the rest is decrypted with localDecrypt. Any other value is
      // returned as written.
      if (password.startsWith(CryptoHelper.getMagic())) {
        return CryptoHelper.localDecrypt(password.substring(CryptoHelper.getMagic().length()));
      } else {
        return password;
      }
    }

    public long getTimeout() {
      return timeout;
    }

    @Override
    public String toString() {
      // The password is left out of this text, as are docbase, version and timeout.
      return "Configuration{" + "domain='" + domain + '\'' + ", address='" + address + '\'' + ", port='" + port + '\'' + ", secure='" + secure + '\'' + ", forceupdate='" + forceupdate + '\'' + ", username='" + username + '\'' + '}';
    }
  }
}
