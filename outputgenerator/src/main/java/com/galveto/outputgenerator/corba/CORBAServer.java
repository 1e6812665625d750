/*
 * Starts the output generator process: main loads log4j settings, registers a shutdown hook and
 * starts the RenderingManager on its own thread, then builds the ORB, activates the root POA and
 * registers an OutputGeneratorServant under the initial reference name "OutputGenerator" before
 * blocking in orb.run(). The renderer and ORB sit in static fields that the shutdown hook reads
 * later, so init must run before setupCORBA and both before run. On shutdown the ORB is stopped
 * first, then the hook waits until the stack's peek() is false and the renderer reports not
 * running before stopping it. prepareConfiguration is a separate static helper that builds a
 * Config from the configuration reader.
 */
package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.collections.StackManager;
import com.galveto.outputgenerator.configuration.ConfigurationReader;
import com.galveto.outputgenerator.renderers.RenderingManager;
import com.galveto.outputgenerator.utils.Config;
import com.galveto.utils.textml.Server;
import com.galveto.utils.textml.ServerSecurity;
import com.galveto.utils.textml.User;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;

/**
 * Main class for Output Generator
 * 
 */
public class CORBAServer {

	private static Logger logger = Logger.getLogger(CORBAServer.class);

	/**
	 * Shared with the shutdown hook; it stays null until init runs, which is why exit checks it.
	 */
	private static RenderingManager renderer = null;
	/**
	 * Set by setupCORBA; main calls run on it, so a startup failure must end the process through
	 * System.exit(1) before that call is reached.
	 */
	private static ORB orb = null;

	/**
	 * Any exception from init or setupCORBA is logged and ends the process with status 1;
	 * System.exit also runs the shutdown hook if init already registered it.
	 */
	public static void main(String args[]) {
		CORBAServer server = new CORBAServer();
		try {
			server.init();
			logger.info("setuping CORBA server");
			server.setupCORBA(args);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Unable to start output generator. Please review configuration." + e);
			System.exit(1);
		}
		CORBAServer.dumpJVMMemory();
		logger.info("Output Generator is ready to process requests");
		// Blocks the main thread while the ORB serves requests, until the ORB is shut down.
		orb.run();
	}

	public static void dumpJVMMemory() {
		// Byte counts are divided by 1 MiB with integer division, so for example 1,572,864 bytes
		// used is logged as 1.
		int mb = 1024 * 1024;
		// Getting the runtime reference from system
		Runtime runtime = Runtime.getRuntime();
		StringBuffer sb = new StringBuffer();
		sb.append("##### Heap utilization statistics [MB] #####\n");
		// Print used memory
		sb.append("##### Used Memory:" + (runtime.totalMemory() - runtime.freeMemory()) / mb + " #####\n");
		// Print free memory
		sb.append("##### Free Memory:" + (runtime.freeMemory()) / mb + " #####\n");
		// Print total available memory
		sb.append("##### Total Memory:" + (runtime.totalMemory()) / mb + " #####\n");
		// Print Maximum available memory
		sb.append("##### Max Memory:" + (runtime.maxMemory()) / mb + " #####\n");
		logger.info(sb.toString());
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Runs on the shutdown hook thread. shutdown(true) waits for requests being processed to
	 * complete, so no new jobs reach the renderer while the loop below drains it.
	 */
	private void exit() {
		logger.debug("Exiting output generator.");
		if (orb != null) {
			orb.shutdown(true);
			orb.destroy();
		}
		if (renderer != null) {
			// Polls every 10 ms until peek() on the stack returns false and the renderer no longer
			// reports running; there is no time limit on this wait.
			while (StackManager.getInstance().getStack().peek() || renderer.isRunning()) {
				synchronized (this) {
					try {
						logger.debug("waiting for renderer to end.");
						// wait needs the monitor of this object, hence the synchronized block;
						// here it serves only as a 10 ms pause.
						this.wait(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (renderer != null) {
			renderer.stop();
		}
		logger.debug("Closing server");
	}

	private void init() throws Exception {
		logger.info("Initializing Output Generator");
		logger.info("Preparing Shutdown Hook");
		// Registered first, so exit also runs when a later startup step fails and main calls
		// System.exit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				CORBAServer.this.exit();
			};
		});
		logger.info("Configuring log4j");
		Properties log4j = new Properties();
		// Reads log4j.properties from the classpath root; if the resource is missing, load fails
		// and main exits.
		log4j.load(this.getClass().getResourceAsStream("/log4j.properties"));
		PropertyConfigurator.configure(log4j);
		logger.info("Starting Rendering manager thread");
		renderer = new RenderingManager();
		// The renderer runs on its own named thread, separate from the threads that serve CORBA
		// requests.
		new Thread(renderer, "RenderingManager").start();
	}

	@SuppressWarnings("deprecation")
	private void setupCORBA(String args[]) throws InvalidName, AdapterInactive, WrongPolicy, ServantNotActive, org.omg.CosNaming.NamingContextPackage.InvalidName, NotFound, CannotProceed, IOException {
		// With no command-line arguments the ORB is configured from corba.properties on the
		// classpath, with trimmed values; otherwise the arguments go straight to ORB.init and the
		// file is not read.
		if (args.length == 0) {
			Properties properties = new Properties();
			try {
				properties.load(this.getClass().getResourceAsStream("/corba.properties"));
				properties = propertiesTrimmer(properties);
				logger.debug("Setting properties " + properties.toString());
				orb = org.omg.CORBA.ORB.init((String[]) null, properties);
			} catch (Exception e) {
				// Any failure while loading or initializing, including a missing file, is rethrown
				// as IOException carrying the cause's message.
				throw new IOException("Unable load corba configuration [corba.properties]. " + e.getMessage());
			}
		} else {
			orb = ORB.init(args, null);
		}

		//
		// get reference to rootpoa & activate the POAManager
		//
		POA rootpoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		// The POA manager must be active, otherwise requests for servants of this POA are not
		// dispatched.
		rootpoa.the_POAManager().activate();

		//
		// create servant and register it with the ORB
		//
		OutputGeneratorServant ogs = new OutputGeneratorServant();
		org.omg.CORBA.Object ref = rootpoa.servant_to_reference(ogs);
		// The narrowed reference is registered as an initial reference, so
		// resolve_initial_references("OutputGenerator") on this ORB returns it.
		OutputGenerator eRef = OutputGeneratorHelper.narrow(ref);
		((com.sun.corba.ee.org.omg.CORBA.ORB) orb).register_initial_reference("OutputGenerator", eRef);
	}

	/**
	 * Will trim the properties (to remove blank character)
	 */
	private Properties propertiesTrimmer(Properties properties) {
		// Builds a new Properties instead of changing the loaded one; each value is cast to String
		// and trimmed, so " 1050 " becomes "1050", while keys are copied unchanged.
		Properties trimmedProperties = new Properties();
		for (Object okey : properties.keySet()) {
			String value = (String) properties.get(okey);
			trimmedProperties.put(okey, value.trim());
		}
		return trimmedProperties;
	}

	/**
	 * Returns null when any step fails, such as reading the configuration or resolving the local
	 * host name; the error is only logged, so callers must check for null.
	 */
	public static Config prepareConfiguration(String serverAddress, int portNumber) {
		Config config = null;
		try {
			ConfigurationReader.Configuration configuration = ConfigurationReader.getInstance().getConfiguration();
			ServerSecurity security;
			// The secure flag from the configuration chooses SSL for the server connection,
			// otherwise no transport security.
			if (configuration.getSecure()) {
				security = ServerSecurity.SSL; 
			} else {
				security = ServerSecurity.NONE;
			}
			Server textmlServer = new Server(serverAddress, portNumber, security);
			// The local host name is passed to User alongside the domain and credentials taken
			// from the configuration.
			User user = new User(configuration.getDomain(), InetAddress.getLocalHost().getHostName(), configuration.getUsername(), configuration.getPassword());

			config = new Config(textmlServer, configuration.getDocbase(), user, configuration.getTimeout());
		} catch (Exception e) {
			logger.error("Unable to create configuration", e);
		}
		return config;
	}

}
