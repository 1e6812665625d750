/*
 * Holds two raw byte payloads, properties and ditaval, which BuildFileHelper sends as two
 * length-prefixed octet sequences in that order. Both fields start null and must be set before the
 * value is written.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	BuildFile
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class BuildFile implements IDLEntity
{
	public byte[] properties = null;
	public byte[] ditaval = null;

	// Default constructor
	public BuildFile ()
	{
	}

	public BuildFile (byte[] _properties, byte[] _ditaval)
	{
		properties = _properties;
		ditaval = _ditaval;
	}

}
