/*
 * Groups four strings, two User records, an InputType, an OutputType and the raw document bytes
 * into one struct. DocumentHelper marshals these members field by field in declaration order.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	Document
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class Document implements IDLEntity
{
	public String address = null;
	public String docbase = null;
	public User writer = null;
	public User publisher = null;
	public String documentId = null;
	public String collection = null;
	public InputType inputType = null;
	public OutputType outputType = null;
	/**
	 * DocumentHelper writes these bytes as a length-prefixed octet sequence and reads their
	 * length, so the array must be non-null when the value is written.
	 */
	public byte[] document = null;

	// Default constructor
	public Document ()
	{
	}

	public Document (String _address, String _docbase, User _writer, User _publisher, String _documentId, String _collection, InputType _inputType, OutputType _outputType, byte[] _document)
	{
		address = _address;
		docbase = _docbase;
		writer = _writer;
		publisher = _publisher;
		documentId = _documentId;
		collection = _collection;
		inputType = _inputType;
		outputType = _outputType;
		document = _document;
	}

}
