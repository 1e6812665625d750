/*
 * Dispatches incoming requests to the abstract operations. The ORB calls _invoke with an operation
 * name and a request stream; _invoke looks the name up in _methods, reads the arguments, calls the
 * operation supplied by a subclass such as OutputGeneratorPOATie, and writes the result or a
 * SystemException into a reply stream. The argument and result order in each case must mirror what
 * _OutputGeneratorStub writes and reads, because the streams carry no field names.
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

import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

abstract public class OutputGeneratorPOA extends Servant
        implements InvokeHandler, OutputGeneratorOperations {
    /**
     * Obtains this servant's object reference and narrows it to an OutputGenerator stub.
     */
    public OutputGenerator _this() {
        return OutputGeneratorHelper.narrow(super._this_object());
    }

    /**
     * Same, but first associates the servant with the given ORB.
     */
    public OutputGenerator _this(ORB orb) {
        return OutputGeneratorHelper.narrow(super._this_object(orb));
    }

    /**
     * Maps each operation name sent by the client to the case number used in _invoke's switch; the
     * keys are the strings the stub passes to _request.
     */
    private static Hashtable _methods = new Hashtable();

    static {
        _methods.put("getInputTypes", new Integer(0));
        _methods.put("getOutputTypes", new Integer(1));
        _methods.put("getOutputType", new Integer(2));
        _methods.put("generateOutput", new Integer(3));
        _methods.put("generateOutputs", new Integer(4));
        _methods.put("compare", new Integer(5));
    }

    public OutputStream _invoke(
            final String method,
            final InputStream _in,
            final ResponseHandler handler) {

        // Unknown names yield BAD_OPERATION with COMPLETED_MAYBE before any argument is read.
        final Integer __method = (Integer) _methods.get(method);
        if (__method == null)
            throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);

        // Every case assigns either a normal reply or an exception reply before its break.
        org.omg.CORBA.portable.OutputStream _out = null;
        switch (__method.intValue()) {
            // Reads the single string argument. The normal reply is created only after the call
            // returns, so a SystemException can still get an exception reply instead.
            case 0 /* getInputTypes */:
                try {
                    final String outputTypeName = _in.read_string();
                    final InputType[] inputTypes = getInputTypes(outputTypeName);
                    _out = handler.createReply();
                    inputTypeListHelper.write(_out, inputTypes);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;

            case 1 /* getOutputTypes */:
                try {
                    final OutputType[] outputTypes = getOutputTypes();
                    _out = handler.createReply();
                    outputTypeListHelper.write(_out, outputTypes);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;

            case 2 /* getOutputType */:
                try {
                    final String outputTypeName = _in.read_string();
                    final OutputType outputType = getOutputType(outputTypeName);
                    _out = handler.createReply();
                    OutputTypeHelper.write(_out, outputType);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;

            // Arguments are read in the order document, build file, progress monitor reference,
            // matching the stub's writes.
            case 3 /* generateOutput */:
                try {
                    final Document inputDocument = DocumentHelper.read(_in);
                    final BuildFile params = BuildFileHelper.read(_in);
                    final IProgressMonitor remotepm = IProgressMonitorHelper.read(_in);
                    final Document result = generateOutput(inputDocument, params, remotepm);
                    _out = handler.createReply();
                    DocumentHelper.write(_out, result);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;

            // Same as case 3, except that the first argument is a document sequence; the result is
            // still a single Document.
            case 4 /* generateOutputs */:
                try {
                    final Document[] inputs = documentListHelper.read(_in);
                    final BuildFile params = BuildFileHelper.read(_in);
                    final IProgressMonitor remotepm = IProgressMonitorHelper.read(_in);
                    final Document result = generateOutputs(inputs, params, remotepm);
                    _out = handler.createReply();
                    DocumentHelper.write(_out, result);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;


            // Example: a request named compare maps to 5 and reads two documents, a build file and
            // a monitor reference, in that order.
            case 5 /* compare */:
                try {
                    final Document inputDocument1 = DocumentHelper.read(_in);
                    final Document inputDocument2 = DocumentHelper.read(_in);
                    final BuildFile params = BuildFileHelper.read(_in);
                    final IProgressMonitor remotepm = IProgressMonitorHelper.read(_in);
                    final Document result = compare(inputDocument1, inputDocument2, params, remotepm);
                    _out = handler.createReply();
                    DocumentHelper.write(_out, result);
                } catch (SystemException __ex) {
                    _out = handler.createExceptionReply();
                    SystemExceptionHelper.write(_out, __ex);
                } // try
                break;


            // Reached only if _methods holds an index that has no case.
            default:
                throw new BAD_OPERATION(0, CompletionStatus.COMPLETED_MAYBE);
        } // switch

        return _out;
    } // _invoke

    // Type-specific CORBA::Object operations
    private static String[] __ids = {
            "IDL:com/galveto/outputgenerator/corba/OutputGenerator:1.0"};

    /**
     * Returns a copy so callers cannot change the shared static array; the poa and objectId
     * arguments are not consulted.
     */
    public String[] _all_interfaces(final POA poa, final byte[] objectId) {
        return __ids.clone();
    }


} // OutputGeneratorPOA
