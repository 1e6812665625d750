/*
 * Wraps a UserParameter array for CORBA out and inout arguments. The ORB calls _read and _write,
 * which delegate to UserParametersHelper, and _type returns that helper's alias type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	UserParametersHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class UserParametersHolder implements Streamable 
{
	/**
	 * Null after the default constructor; _read replaces it with a newly decoded array instead of
	 * filling the existing one.
	 */
	public UserParameter[] value = null;

	// Default constructor
	public UserParametersHolder ()
	{
	}

	public UserParametersHolder (UserParameter[] initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = UserParametersHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		UserParametersHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return UserParametersHelper.type ();
	}

}
