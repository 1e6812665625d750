/*
 * Starts the output generator server once per JVM and gives test classes a CORBA client to it,
 * plus helpers for building requests and reading zips. startServer points textml.root at the
 * docbases test resource, writes the logo zip, runs CORBAServer.main on a daemon thread, then
 * retries resolving the server's corbaloc reference until it answers. The static server, docbases
 * and client POA are shared by every subclass. RecordingMonitor servants are activated on that POA
 * so the server can call back into the test.
 */
package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.User;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitorHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Starts the server once per test JVM as the README does (CORBAServer.main, configured from the
 * classpath resources, TEXTML stand-in on the test docbases) and gives the tests a CORBA client.
 */
public abstract class ServerTestSupport {

    /**
     * Set by the first startServer and reused by every test class in the same JVM.
     */
    protected static OutputGenerator server;
    protected static File docbases;
    /**
     * Client root POA; RecordingMonitor.reference activates servants on it, so it must be set
     * before any monitor is used.
     */
    private static POA clientPoa;

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        // Together with synchronized, this check makes every later call return at once, for
        // example from the next test class.
        if (server != null) {
            return;
        }
        docbases = new File(ServerTestSupport.class.getResource("/docbases").toURI());
        // Set before CORBAServer.main runs, so the server reads documents from the test docbases.
        System.setProperty("textml.root", docbases.getPath());
        // logo.image is a zip whose only entry is the PNG; the generate tests expect the PNG bytes
        // back in the output.
        zip(new File(docbases, "dita/content/authoring/logo.image"), "logo_png.png", PNG);
        Thread main = new Thread(() -> CORBAServer.main(new String[0]), "CORBAServer");
        // A daemon thread does not keep the JVM alive after the tests end.
        main.setDaemon(true);
        main.start();
        ORB orb = ORB.init(new String[0], null);
        clientPoa = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
        // Activating the POA manager lets the server's callbacks reach monitor servants.
        clientPoa.the_POAManager().activate();
        java.util.Properties corba = new java.util.Properties();
        corba.load(ServerTestSupport.class.getResourceAsStream("/corba.properties"));
        // The client connects on the same port that the server takes from corba.properties.
        String port = corba.getProperty("com.sun.corba.ee.ORBServerPort").trim();
        // Up to 101 attempts with 200 ms between them, about 20 s in all; the failure of the
        // attempt where i is 100 is rethrown.
        for (int i = 0; server == null; i++) {
            try {
                // narrow checks the remote object's type, so it throws until the server answers.
                server = OutputGeneratorHelper.narrow(orb.string_to_object("corbaloc:iiop:1.2@127.0.0.1:" + port + "/OutputGenerator"));
            } catch (RuntimeException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /** A 1x1 PNG. */
    protected static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Writes a zip with one entry; closing the stream at the end of the try finishes the zip.
     */
    protected static void zip(File file, String entry, byte[] content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
        }
    }

    /** The zip's entries, name to text. */
    protected static Map<String, String> unzip(byte[] bytes) throws Exception {
        // A TreeMap keeps keys sorted, so assertions on keySet().toString() see a stable order.
        Map<String, String> entries = new TreeMap<String, String>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // transferTo copies only up to the end of the current entry.
            zip.transferTo(content);
            // Each entry is decoded as UTF-8, so binary or UTF-16 content does not read back
            // unchanged.
            entries.put(entry.getName(), content.toString("UTF-8"));
        }
        return entries;
    }

    /** A request for a document of the "dita" docbase, with the output type as the server lists it. */
    protected static Document request(String outputType, String inputType, String collection, String id) throws Exception {
        // The output type is fetched from the server by name, so tests can edit its user parameter
        // values before sending; the document content is empty.
        return new Document("127.0.0.1", "dita", new User("writer@example.com", "writer"), new User("publisher@example.com", "publisher"),
                id, collection, new InputType(inputType), server.getOutputType(outputType), new byte[0]);
    }

    protected static BuildFile buildFile(String properties) {
        // The properties text is encoded in the platform default charset; the second array, empty
        // here, carries a ditaval.
        return new BuildFile(properties.getBytes(), new byte[0]);
    }

    /** The client's progress monitor: records the calls it receives. */
    protected static class RecordingMonitor extends Servant implements InvokeHandler {
        /**
         * Operation names in the order they arrive.
         */
        public final List<String> calls = new ArrayList<String>();
        /**
         * Returned on each isCanceled call; true asks the server to cancel the job.
         */
        public boolean canceled;

        public IProgressMonitor reference() throws Exception {
            // servant_to_reference activates this servant on the client POA, which the root POA
            // does implicitly.
            return IProgressMonitorHelper.narrow(clientPoa.servant_to_reference(this));
        }

        /**
         * Handles every operation generically: it records the name and sends an empty reply,
         * except for isCanceled, which replies with the canceled flag. Arguments are never read.
         */
        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
            calls.add(method);
            OutputStream out = handler.createReply();
            if (method.equals("isCanceled")) {
                out.write_boolean(canceled);
            }
            return out;
        }

        public String[] _all_interfaces(POA poa, byte[] objectId) {
            // Only the progress monitor interface is claimed, which narrow checks on the
            // reference.
            return new String[] {IProgressMonitorHelper.id()};
        }
    }
}
