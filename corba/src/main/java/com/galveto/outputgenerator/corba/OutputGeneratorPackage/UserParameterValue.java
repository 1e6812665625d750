/*
 * Holds one entry of a UserParameter's upvalues array: a name, a label and a boolean flag that
 * starts false.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	UserParameterValue
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class UserParameterValue implements IDLEntity
{
	public String name = null;
	public boolean _default = false;
	public String label = null;

	// Default constructor
	public UserParameterValue ()
	{
	}

	public UserParameterValue (String _name, boolean _default, String _label)
	{
		name = _name;
		// The parameter has the same name as the field, so this. is needed. Without it the
		// assignment would set the parameter to itself and leave the field false.
		this._default = _default;
		label = _label;
	}

}
