/*
 * Acts as the client-side proxy. Each operation opens a request named after the operation, writes
 * its arguments in the order the servant's _invoke reads them, sends it and decodes the reply. An
 * exception reply whose id is the interface's SystemException is rebuilt and thrown, and any other
 * id becomes MARSHAL. A RemarshalException makes the method call itself again with the same
 * arguments, and the reply stream is released in finally. Java serialization stores the reference
 * as a stringified object reference.
 */
package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFileHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.DocumentHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputTypeHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemExceptionHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.documentListHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.inputTypeListHelper;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.outputTypeListHelper;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitorHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

public class _OutputGeneratorStub extends ObjectImpl
        implements OutputGenerator {

    public InputType[] getInputTypes(final String outputTypeName) throws SystemException {
        // Stays null until a reply or exception stream exists, so finally may pass null to
        // _releaseReply when the request fails earlier.
        InputStream _in = null;

        try {
            // The operation name must equal the key for this operation in the servant's _methods table.
            // With responseExpected true the call is synchronous, and _invoke waits for a reply or
            // an exception.
            OutputStream _out = _request("getInputTypes", true/*responseExpected*/);
            _out.write_string(outputTypeName);
            _in = _invoke(_out);
            // The reply carries the input type sequence only when no exception was raised.
            return inputTypeListHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            // SystemException is the only exception this interface declares; any other id is
            // turned into a MARSHAL exception carrying that id.
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            // The ORB asks for the request to be sent again, for example after a forward. Retrying
            // by recursion marshals the arguments again from scratch.
            return getInputTypes(outputTypeName);
        } finally {
            // Runs on success, on exception and on retry alike; the recursive call has already
            // released its own reply.
            _releaseReply(_in);
        }
    }

    public OutputType[] getOutputTypes() throws SystemException {
        InputStream _in = null;

        try {
            // No arguments are written, so the request body is empty.
            OutputStream _out =
                    _request("getOutputTypes", true/*responseExpected*/);
            _in = _invoke(_out);
            return outputTypeListHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            return getOutputTypes();
        } finally {
            _releaseReply(_in);
        }
    }

    public OutputType getOutputType(final String outputTypeName) throws SystemException {
        InputStream _in = null;

        try {
            OutputStream _out = _request("getOutputType", true/*responseExpected*/);
            // The name is the only argument, matching the single read_string in the servant.
            _out.write_string(outputTypeName);
            _in = _invoke(_out);
            return OutputTypeHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            return getOutputType(outputTypeName);
        } finally {
            _releaseReply(_in);
        }
    }

    public Document generateOutput(
            final Document inputDocument,
            final BuildFile params,
            final IProgressMonitor remotepm)
            throws SystemException {
        InputStream _in = null;

        try {
            OutputStream _out = _request("generateOutput", true/*responseExpected*/);
            // The order must match the servant's case 3: document, build file, then progress
            // monitor reference.
            DocumentHelper.write(_out, inputDocument);
            BuildFileHelper.write(_out, params);
            IProgressMonitorHelper.write(_out, remotepm);
            _in = _invoke(_out);
            return DocumentHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            return generateOutput(inputDocument, params, remotepm);
        } finally {
            _releaseReply(_in);
        }
    }

    public Document generateOutputs(
            final Document[] inputs,
            final BuildFile params,
            final IProgressMonitor remotepm)
            throws SystemException {
        InputStream _in = null;

        try {
            OutputStream _out = _request("generateOutputs", true/*responseExpected*/);
            // Writes the whole array as one sequence; the reply is a single Document, read the
            // same way as in generateOutput.
            documentListHelper.write(_out, inputs);
            BuildFileHelper.write(_out, params);
            IProgressMonitorHelper.write(_out, remotepm);
            _in = _invoke(_out);
            return DocumentHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            return generateOutputs(inputs, params, remotepm);
        } finally {
            _releaseReply(_in);
        }
    }


    public Document compare(
            final Document inputDocument1,
            final Document inputDocument2,
            final BuildFile params,
            final IProgressMonitor remotepm)
            throws SystemException {
        InputStream _in = null;

        try {
            OutputStream _out = _request("compare", true/*responseExpected*/);
            // The two documents go in the order given, and the servant reads them back into
            // inputDocument1 and inputDocument2 in the same order.
            DocumentHelper.write(_out, inputDocument1);
            DocumentHelper.write(_out, inputDocument2);
            BuildFileHelper.write(_out, params);
            IProgressMonitorHelper.write(_out, remotepm);
            _in = _invoke(_out);
            return DocumentHelper.read(_in);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            final String _id = _exception.getId();
            if (_id.equals("IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0"))
                throw SystemExceptionHelper.read(_in);
            throw new MARSHAL(_id);
        } catch (RemarshalException _exception) {
            return compare(inputDocument1, inputDocument2, params, remotepm);
        } finally {
            _releaseReply(_in);
        }
    }

    // Type-specific CORBA::Object operations
    private static String[] __ids = {
            "IDL:com/galveto/outputgenerator/corba/OutputGenerator:1.0"
    };

    /**
     * Returns a copy so callers cannot modify the shared id list.
     */
    public String[] _ids() {
        return __ids.clone();
    }

    /**
     * Restores a serialized stub. It reads the string written by writeObject, converts it with a
     * temporary ORB, and adopts the resulting object's delegate. The converted object must be an
     * ObjectImpl for the cast to succeed.
     */
    private void readObject(final ObjectInputStream stream)
            throws IOException {
        final String str = stream.readUTF();
        final ORB orb = ORB.init((String[]) null, null);
        try {
            org.omg.CORBA.Object obj = orb.string_to_object(str);
            org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) obj)._get_delegate();
            _set_delegate(delegate);
        } finally {
            // The temporary ORB is destroyed even when the conversion throws.
            orb.destroy();
        }
    }

    /**
     * Serializes only the stringified reference. writeUTF rejects strings longer than 65535
     * encoded bytes with UTFDataFormatException.
     */
    private void writeObject(final ObjectOutputStream stream)
            throws IOException {
        final ORB orb = ORB.init((String[]) null, null);
        try {
            final String str = orb.object_to_string(this);
            stream.writeUTF(str);
        } finally {
            orb.destroy();
        }
    }

}
