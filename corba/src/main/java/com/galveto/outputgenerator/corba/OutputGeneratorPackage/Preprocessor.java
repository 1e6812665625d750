/*
 * Describes one Preprocessor entry of an OutputType: a name, an array of UserParameter definitions
 * and an array of SystemParameter pairs. PreprocessorHelper sends these in that order and reads
 * the length of systemparameters, so that array must be non-null.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	Preprocessor
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class Preprocessor implements IDLEntity
{
	public String name = null;
	public UserParameter[] userdefs = null;
	public SystemParameter[] systemparameters = null;

	// Default constructor
	public Preprocessor ()
	{
	}

	public Preprocessor (String _name, UserParameter[] _userdefs, SystemParameter[] _systemparameters)
	{
		name = _name;
		userdefs = _userdefs;
		systemparameters = _systemparameters;
	}

}
