/*
 * Wraps an OutputType array for CORBA out and inout arguments. _read and _write delegate the
 * sequence encoding to outputTypeListHelper, and _type returns its alias type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	outputTypeListHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class outputTypeListHolder implements Streamable 
{
	/**
	 * Null after the default constructor and replaced, not filled, by _read; _write passes it to
	 * the helper as it stands.
	 */
	public OutputType[] value = null;

	// Default constructor
	public outputTypeListHolder ()
	{
	}

	public outputTypeListHolder (OutputType[] initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = outputTypeListHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		outputTypeListHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return outputTypeListHelper.type ();
	}

}
