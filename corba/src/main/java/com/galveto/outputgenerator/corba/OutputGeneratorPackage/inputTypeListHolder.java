/*
 * Wraps an InputType array for CORBA out and inout arguments. The ORB uses _read and _write, which
 * call inputTypeListHelper, and _type, which returns that helper's cached sequence type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	inputTypeListHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class inputTypeListHolder implements Streamable 
{
	/**
	 * Null until set by a constructor or by _read, which installs a fresh array from the stream.
	 */
	public InputType[] value = null;

	// Default constructor
	public inputTypeListHolder ()
	{
	}

	public inputTypeListHolder (InputType[] initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = inputTypeListHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		inputTypeListHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return inputTypeListHelper.type ();
	}

}
