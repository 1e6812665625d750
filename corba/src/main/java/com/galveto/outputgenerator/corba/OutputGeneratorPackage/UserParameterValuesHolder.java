/*
 * Wraps a UserParameterValue array so it can serve as a CORBA out or inout argument. _read
 * replaces the array with one decoded by UserParameterValuesHelper, _write encodes the current
 * array through the same helper, and _type returns the helper's cached sequence type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	UserParameterValuesHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class UserParameterValuesHolder implements Streamable 
{
	/**
	 * Null until it is assigned or read, so calling _write right after the default constructor
	 * reaches the helper with null and fails there.
	 */
	public UserParameterValue[] value = null;

	// Default constructor
	public UserParameterValuesHolder ()
	{
	}

	public UserParameterValuesHolder (UserParameterValue[] initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = UserParameterValuesHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		UserParameterValuesHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return UserParameterValuesHelper.type ();
	}

}
