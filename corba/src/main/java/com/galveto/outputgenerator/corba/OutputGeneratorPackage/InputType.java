/*
 * Wraps a single name string as an IDL struct so that Document can carry it as a typed member.
 * InputTypeHelper sends only that string.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	InputType
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class InputType implements IDLEntity
{
	public String name = null;

	// Default constructor
	public InputType ()
	{
	}

	public InputType (String _name)
	{
		name = _name;
	}

}
