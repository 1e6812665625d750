/*
 * Holds an email and a name as two strings. Document uses this type for both its writer and its
 * publisher, and UserHelper sends email before name.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	User
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
public final class User implements IDLEntity
{
	public String email = null;
	public String name = null;

	// Default constructor
	public User ()
	{
	}

	public User (String _email, String _name)
	{
		email = _email;
		name = _name;
	}

}
