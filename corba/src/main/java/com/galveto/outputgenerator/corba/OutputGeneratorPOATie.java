/*
 * Serves any OutputGeneratorOperations implementation without making it extend the skeleton. The
 * inherited _invoke unpacks each request and calls the matching method here, which forwards it
 * unchanged to the current delegate. An optional POA given at construction becomes the default POA
 * for this servant.
 */
package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

import org.omg.PortableServer.POA;

public class OutputGeneratorPOATie extends OutputGeneratorPOA {
    /**
     * Receives every forwarded call; it can be replaced through the one-argument _delegate, after
     * which later requests go to the new object.
     */
    private OutputGeneratorOperations _impl;
    /**
     * Null when the one-argument constructor is used.
     */
    private POA _poa;

    public OutputGeneratorPOATie(final OutputGeneratorOperations delegate) {
        this._impl = delegate;
    }

    public OutputGeneratorPOATie(final OutputGeneratorOperations delegate, final POA poa) {
        this._impl = delegate;
        this._poa = poa;
    }

    public OutputGeneratorOperations _delegate() {
        return _impl;
    }

    public void _delegate(final OutputGeneratorOperations delegate) {
        this._impl = delegate;
    }

    /**
     * Returns the POA given at construction, or the Servant default when none was given.
     */
    public POA _default_POA() {
        if (_poa != null) {
            return _poa;
        } else {
            return super._default_POA();
        }
    }

    /**
     * The forwarding methods add no checks, so arguments, results and SystemExceptions pass
     * between the skeleton and the delegate unchanged.
     */
    public InputType[] getInputTypes(final String outputTypeName) throws SystemException {
        return _impl.getInputTypes(outputTypeName);
    } // getInputTypes


    public OutputType[] getOutputTypes() throws SystemException {
        return _impl.getOutputTypes();
    } // getOutputTypes


    public OutputType getOutputType(final String outputTypeName) throws SystemException {
        return _impl.getOutputType(outputTypeName);
    } // getOutputType

    public Document generateOutput(
            final Document inputDocument, final BuildFile params, final IProgressMonitor remotepm)
            throws SystemException {
        return _impl.generateOutput(inputDocument, params, remotepm);
    } // generateOutput


    public Document generateOutputs(
            final Document[] inputs, final BuildFile params, final IProgressMonitor remotepm)
            throws SystemException {
        return _impl.generateOutputs(inputs, params, remotepm);
    } // generateOutputs


    public Document compare(
            final Document inputDocument1, final Document inputDocument2, final BuildFile params, final IProgressMonitor remotepm)
            throws SystemException {
        return _impl.compare(inputDocument1, inputDocument2, params, remotepm);
    } // compare


} // class OutputGeneratorPOATie
