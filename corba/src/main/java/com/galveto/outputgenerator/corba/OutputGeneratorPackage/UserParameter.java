/*
 * Defines one user parameter: its name, label, mandatory flag, ParameterType, format, tooltip, a
 * values string and an array of UserParameterValue entries. UserParameterHelper sends these eight
 * members in declaration order. It sends type as an enum ordinal and passes upvalues to
 * UserParameterValuesHelper.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	UserParameter
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class UserParameter implements IDLEntity
{
	public String name = null;
	public String label = null;
	public boolean mandatory = false;
	/**
	 * This field is sent by its ordinal, so it must be non-null when the value is written.
	 */
	public ParameterType type = null;
	public String format = null;
	public String tooltip = null;
	public String values = null;
	public UserParameterValue[] upvalues = null;

	// Default constructor
	public UserParameter ()
	{
	}

	public UserParameter (String _name, String _label, boolean _mandatory, ParameterType _type, String _format, String _tooltip, String _values, UserParameterValue[] _upvalues)
	{
		name = _name;
		label = _label;
		mandatory = _mandatory;
		type = _type;
		format = _format;
		tooltip = _tooltip;
		values = _values;
		upvalues = _upvalues;
	}

}
