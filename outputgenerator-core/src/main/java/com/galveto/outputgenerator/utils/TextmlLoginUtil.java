package com.galveto.outputgenerator.utils;

import com.ixia.textmlserver.ClientServices;
import com.ixia.textmlserver.ClientServicesFactory;
import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaPowerServices;
import com.ixia.textmlserver.IxiaServerServices;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.User;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Utility class for TEXTML purposes.
 * 
 */
public class TextmlLoginUtil {

  /**
   * Logger object for this class.
   */
  protected static Logger logger = Logger.getLogger(TextmlLoginUtil.class);

  /**
   * Lock object.
   */
  private static Object lock = new Object();

  /**
   * Returns an instance of IxiaDocBaseServices for the given docbase, using a ClientServices instance that needs to
   * be created and logged in prior to use.
   * 
   * @param cs ClientServices instance returned by the {@link TextmlLoginUtil#login(Server, User, long)} method.
   * @param textmlServer server to connect to.
   * @param docbase docbase to open.
   * @return an instance of IxiaDocBaseServices.
   * @throws SystemException if cs is null or the connection to the server or docbase fails.
   */
  public static IxiaDocBaseServices getDocbaseServices(ClientServices cs, Server textmlServer,
      String docbase)  throws SystemException {

    IxiaDocBaseServices ids = null;
    if (cs == null) {
      // Thrown before any connection attempt is made.
      throw new SystemException("ClientServices instance parameter is null.", new byte[0]);
    }

    try {
      IxiaServerServices iss = null;
      // The security setting chooses between a secure and a plain connection to the same address
      // string.
      if (textmlServer.getSecurity().isSecure()) {
        iss = cs.SecureConnectServer(textmlServer.getServerAddressWithPortString());
      } else {
        iss = cs.ConnectServer(textmlServer.getServerAddressWithPortString());
      }
      ids = iss.ConnectDocBase(docbase);
    } catch (final Exception e) {
      // The session in cs is logged out on any failure, so the caller cannot reuse cs after this
      // exception.
      if (cs != null) {
        cs.Logout();
      }
      throw new SystemException("Unable to connect to " + textmlServer.getServerAddressWithPortString() + ":" + docbase
          + ". " + "\n\n" + e.getMessage(), new byte[0]);
    }

    return ids;
  }

  /**
   * Returns an instance of the ClientServices class that needs to be created and logged in prior to use.
   * 
   * @param textmlServer The server description.
   * @param user The server user.
   * @param timeout The amount of milliseconds to wait for a case where the Power Services is not yet initialized at
   *          the time of the login.
   * @return an instance of ClientServices.
   * @throws Exception if any error occurs.
   */
  public static ClientServices login(Server textmlServer, User user, long timeout) throws Exception {
    ClientServices cs;
    try {
      HashMap<String, String> params = new HashMap<String, String>(1);
      logger.info("Connecting to TEXTML v4 [" + textmlServer.getServerAddressWithPortString() + "]");

      params.put("instance", "TextmlServer");
      cs = ClientServicesFactory.getInstance("CORBA", params);
    } catch (ClassNotFoundException e) {
      // The cause is not attached, so callers see only the generic message.
      logger.error("Class not found exception. jar might not be available on classpath");
      throw new Exception("Unable to login to textml.");
    }

    cs.Login(user.getDomain(), user.getUsername(), user.getPassword());

    IxiaPowerServices ps;
    try {
      if (textmlServer.getSecurity().isSecure()) {
        ps = cs.GetSecurePowerServices(textmlServer.getServerAddressWithPortString());
      } else {
        ps = cs.GetPowerServices(textmlServer.getServerAddressWithPortString());
      }
    } catch (RuntimeException e) {
      // The session is logged out, as no caller gets it.
      cs.Logout();
      throw e;
    }

    long now = new Date().getTime();
    // The timeout is in milliseconds. Zero or a negative value means no waiting, and the status is
    // checked only once.
    long waittill = now + timeout;

    // The loop ends when Status() returns 4, the deadline passes or the thread is interrupted.
    // Because the check happens once per second, the wait can run up to a second past the deadline.
    while ((ps.Status() != 4) && (now < waittill)) {
      logger.info("Waiting for textml to finish startup...");
      synchronized (lock) {
        try {
          // Poll the server status once per second
          lock.wait(1000);
        } catch (InterruptedException e) {
          // An interrupt ends the wait with the interrupt flag set again; the status is then
          // checked once more below.
          Thread.currentThread().interrupt();
          break;
        }
        now = new Date().getTime();
      }
    }

    // Status is checked once more after the deadline, so a server that became ready during the
    // last wait is still accepted. Otherwise the session is logged out, as no caller gets it.
    if (ps.Status() != 4) {
      cs.Logout();
      throw new Exception("Unable to login to textml.");
    }

    return cs;
  }
}
