/*
 * Wraps one UserParameterValue so it can serve as a CORBA out or inout argument. The ORB moves the
 * value through _read and _write, both of which delegate to UserParameterValueHelper, and _type
 * reports that helper's type code.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

//
//-----------------------------------------------------------------------------------
//	UserParameterValueHolder
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
public final class UserParameterValueHolder implements Streamable 
{
	/**
	 * Stays null after the default constructor until a caller sets it or _read fills it, and
	 * _write hands it to the helper unchanged.
	 */
	public UserParameterValue value = null;

	// Default constructor
	public UserParameterValueHolder ()
	{
	}

	public UserParameterValueHolder (UserParameterValue initialValue)
	{
		value = initialValue;
	}

	public void _read (InputStream input)
	{
		value = UserParameterValueHelper.read (input);
	}

	public void _write (OutputStream output)
	{
		UserParameterValueHelper.write (output, value);
	}

	public TypeCode _type ()
	{
		return UserParameterValueHelper.type ();
	}

}
