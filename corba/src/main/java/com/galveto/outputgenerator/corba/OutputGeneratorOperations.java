package com.galveto.outputgenerator.corba;

import com.galveto.outputgenerator.corba.OutputGeneratorPackage.BuildFile;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Document;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.utils.remoteprogressmonitor.IProgressMonitor;

/**
 * The stub, the servant base and the tie all implement this interface, so adding or reordering an
 * operation means matching changes in the stub's request writes, the servant's _methods table and
 * switch, and the tie's forwards. The argument order in each signature is also the wire order: the
 * stub writes the parameters and the servant reads them in exactly this sequence. SystemException
 * is the only declared user exception; the stub turns any other user exception id into MARSHAL.
 */
public interface OutputGeneratorOperations {


    /**
     * Returns an array of input types, given an output type name
     *
     * @param outputTypeName name of the wanted output type
     * @return an array of input types, given an output type name
     * @throws SystemException
     */
    InputType[] getInputTypes(String outputTypeName) throws SystemException;


    /**
     * Returns an array of output types
     *
     * @return an array of output types
     * @throws SystemException
     */
    OutputType[] getOutputTypes() throws SystemException;


    /**
     * Returns an output type, given its name
     *
     * @param outputTypeName name of the wanted output type
     * @return an output type, given its name
     * @throws SystemException
     */
    OutputType getOutputType(String outputTypeName) throws SystemException;


    /**
     * Generates an output document from an input document.
     *
     * @param inputDocument input document
     * @param params        build file: the properties and the DITAVAL
     * @param remotepm      remote progress monitor when creating a RemoteProgressMonitor on the client side, or null
     * @return an output document
     * @throws SystemException
     */
    Document generateOutput(
            Document inputDocument,
            BuildFile params,
            IProgressMonitor remotepm)
            throws SystemException;


    /**
     * Generates an output document from a number of input documents.
     *
     * @param inputs   input documents
     * @param params   build file: the properties and the DITAVAL
     * @param remotepm remote progress monitor when creating a RemoteProgressMonitor on the client side, or null
     * @return an output document
     * @throws SystemException
     */
    Document generateOutputs(
            Document[] inputs,
            BuildFile params,
            IProgressMonitor remotepm)
            throws SystemException;

    /**
     * Compares input documents and generates an output document.
     *
     * @param inputDocument1 input document 1
     * @param inputDocument2 input document 2
     * @param params         build file: the properties and the DITAVAL
     * @param remotepm       remote progress monitor when creating a RemoteProgressMonitor on the client side, or null
     * @return an output document
     * @throws SystemException
     */
    Document compare(
            Document inputDocument1, Document inputDocument2,
            BuildFile params,
            IProgressMonitor remotepm)
            throws SystemException;

}
