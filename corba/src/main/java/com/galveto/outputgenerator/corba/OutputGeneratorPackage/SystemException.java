package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.UserException;

//
//-----------------------------------------------------------------------------------
//	SystemException
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
/**
 * The one user exception of the interface: a message, and the zipped temp folder of a failed job
 * when there is one.
 */
public final class SystemException extends UserException
{
	public String message = null;
	public byte[] tempDump = null;

	// Default constructor
	public SystemException ()
	{
		super (SystemExceptionHelper.id ());
	}

	public SystemException (String _message, byte[] _tempDump)
	{
		super (SystemExceptionHelper.id ());
		message = _message;
		tempDump = _tempDump;
	}

	public String getMessage ()
	{
		return message;
	}

}
