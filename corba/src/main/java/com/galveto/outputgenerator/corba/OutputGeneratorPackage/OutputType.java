/*
 * Pairs an output name with an ordered array of Preprocessor entries. OutputTypeHelper sends the
 * array as a counted sequence that keeps its order. The array must be non-null, though it may be
 * empty.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	OutputType
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class OutputType implements IDLEntity
{
	public String name = null;
	public Preprocessor[] preprocessors = null;

	// Default constructor
	public OutputType ()
	{
	}

	public OutputType (String _name, Preprocessor[] _preprocessors)
	{
		name = _name;
		preprocessors = _preprocessors;
	}

}
