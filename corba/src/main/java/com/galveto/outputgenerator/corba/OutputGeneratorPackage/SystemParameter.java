/*
 * A name/value string pair that a Preprocessor keeps in its systemparameters array.
 * SystemParameterHelper sends name before value, so swapping the fields in only one of read and
 * write would swap them on the other end.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	SystemParameter
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class SystemParameter implements IDLEntity
{
	public String name = null;
	public String value = null;

	// Default constructor
	public SystemParameter ()
	{
	}

	public SystemParameter (String _name, String _value)
	{
		name = _name;
		value = _value;
	}

}
