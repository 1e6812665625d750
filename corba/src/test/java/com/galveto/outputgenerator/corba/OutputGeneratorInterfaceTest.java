package com.galveto.outputgenerator.corba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.ParameterType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Preprocessor;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemParameter;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.User;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameter;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameterValue;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * A client's calls through the stub reach a POA servant of another ORB over IIOP on loopback.
 */
public class OutputGeneratorInterfaceTest {

    private static ORB serverOrb;
    private static ORB clientOrb;
    private static OutputGenerator client;
    private static POA clientPoa;

    /** Echoes what it receives, calls back the monitor, and fails on request. */
    static class EchoServant extends OutputGeneratorPOA {
        boolean monitorWasNull;

        public InputType[] getInputTypes(String name) throws SystemException {
            throw new SystemException("Unsupported Output Type.", new byte[] {1, 2, 3});
        }

        public OutputType[] getOutputTypes() {
            return new OutputType[0];
        }

        public OutputType getOutputType(String name) throws SystemException {
            throw new SystemException(null, null);
        }

        public Document generateOutput(Document doc, BuildFile buildFile, IProgressMonitor pm) {
            monitorWasNull = pm == null;
            if (pm != null) {
                pm.beginTask("job", 3);
                pm.subTask("packaging");
                pm.worked(2);
                pm.done();
            }
            doc.document = buildFile.properties;
            doc.outputType = new OutputType(doc.outputType.name + "!", doc.outputType.preprocessors);
            return doc;
        }

        public Document generateOutputs(Document[] docs, BuildFile buildFile, IProgressMonitor pm) {
            return docs[docs.length - 1];
        }

        public Document compare(Document a, Document b, BuildFile buildFile, IProgressMonitor pm) {
            return b;
        }
    }

    /** The client's progress monitor: records the calls it receives. */
    static class RecordingMonitor extends Servant implements InvokeHandler {
        final List<String> calls = new ArrayList<String>();

        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler) {
            String call = method;
            if (method.equals("beginTask")) {
                call += " " + in.read_string() + " " + in.read_long();
            } else if (method.equals("subTask")) {
                call += " " + in.read_string();
            } else if (method.equals("worked")) {
                call += " " + in.read_long();
            }
            calls.add(call);
            OutputStream out = handler.createReply();
            if (method.equals("isCanceled")) {
                out.write_boolean(false);
            }
            return out;
        }

        public String[] _all_interfaces(POA poa, byte[] objectId) {
            return new String[] {IProgressMonitorHelper.id()};
        }
    }

    private static EchoServant servant = new EchoServant();

    @BeforeClass
    public static void startOrbs() throws Exception {
        Properties props = new Properties();
        props.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        serverOrb = ORB.init(new String[0], props);
        POA rootPoa = POAHelper.narrow(serverOrb.resolve_initial_references("RootPOA"));
        rootPoa.the_POAManager().activate();
        String ior = serverOrb.object_to_string(rootPoa.servant_to_reference(servant));
        new Thread(serverOrb::run).start();

        clientOrb = ORB.init(new String[0], props);
        clientPoa = POAHelper.narrow(clientOrb.resolve_initial_references("RootPOA"));
        clientPoa.the_POAManager().activate();
        client = OutputGeneratorHelper.narrow(clientOrb.string_to_object(ior));
    }

    @AfterClass
    public static void stopOrbs() {
        clientOrb.shutdown(false);
        serverOrb.shutdown(false);
    }

    private static Document document(byte[] bytes) {
        UserParameter audience = new UserParameter("audience", "Audience", true, ParameterType._STRING, "", "tip", "expert",
                new UserParameterValue[] {new UserParameterValue("expert", true, "Expert")});
        Preprocessor conditions = new Preprocessor("Conditions", new UserParameter[] {audience},
                new SystemParameter[] {new SystemParameter("operator", "and")});
        return new Document("127.0.0.1", "docbase", new User("w@x", "writer"), new User("p@x", "publisher"), "map.ditamap",
                "/content/authoring/", new InputType("DITA Map"), new OutputType("PDF", new Preprocessor[] {conditions}), bytes);
    }

    @Test
    public void documentsBuildFilesAndMonitorsCrossTheWire() throws Exception {
        RecordingMonitor recorder = new RecordingMonitor();
        IProgressMonitor monitor = IProgressMonitorHelper.narrow(clientPoa.servant_to_reference(recorder));

        Document back = client.generateOutput(document(new byte[0]), new BuildFile(new byte[] {7, 8}, new byte[] {9}), monitor);

        assertArrayEquals(new byte[] {7, 8}, back.document);
        assertEquals("PDF!", back.outputType.name);
        assertEquals("publisher", back.publisher.name);
        assertEquals("/content/authoring/", back.collection);
        UserParameter audience = back.outputType.preprocessors[0].userdefs[0];
        assertEquals(ParameterType._STRING, audience.type);
        assertEquals("expert", audience.values);
        assertEquals(true, audience.upvalues[0]._default);
        assertEquals("and", back.outputType.preprocessors[0].systemparameters[0].value);
        assertEquals(List.of("beginTask job 3", "subTask packaging", "worked 2", "done"), recorder.calls);
        assertEquals(false, servant.monitorWasNull);

        client.generateOutput(document(new byte[0]), new BuildFile(new byte[0], new byte[0]), null);
        assertEquals(true, servant.monitorWasNull);
        assertEquals("map.ditamap", client.generateOutputs(new Document[] {document(new byte[] {1})}, new BuildFile(new byte[0], new byte[0]), null).documentId);
    }

    @Test
    public void systemExceptionReachesTheClientAsItself() {
        try {
            client.getInputTypes("PDF");
            fail();
        } catch (SystemException e) {
            assertEquals("Unsupported Output Type.", e.getMessage());
            assertArrayEquals(new byte[] {1, 2, 3}, e.tempDump);
        }
        try {
            client.getOutputType("PDF");
            fail();
        } catch (SystemException e) {
            assertEquals("", e.getMessage());
        }
    }
}
