/*
 * Wraps a Document array for CORBA out and inout arguments. _read and _write defer to
 * documentListHelper for the sequence encoding, and _type returns its alias type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	documentListHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class documentListHolder implements Streamable 
{
	/**
	 * Null until assigned or read; the helper's write dereferences it, so set it before the ORB
	 * calls _write.
	 */
	public Document[] value = null;

	// Default constructor
	public documentListHolder ()
	{
	}

	public documentListHolder (Document[] initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = documentListHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		documentListHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return documentListHelper.type ();
	}

}
