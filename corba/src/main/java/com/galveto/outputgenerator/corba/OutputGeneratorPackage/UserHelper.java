/*
 * Marshals User as two CORBA strings, email then name, for streams and Any values. DocumentHelper
 * calls read and write twice in a row, first for writer and then for publisher, so two User
 * encodings sit back to back in a Document's stream. The same typecode serves both Document
 * members.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	UserHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class UserHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/User:1.0";

	public static void insert ( Any any, User value)
	{
		OutputStream out = any.create_output_stream ();
		// Setting the typecode first and then reloading the written stream leaves the Any holding
		// the encoded User under that type.
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static User extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Built once and cached; the members follow the wire order of read and write.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			StructMember[] members = new StructMember [2];
			members[0] = new StructMember ("email", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("name", ORB.init ().create_string_tc (0), null);
			__typeCode = ORB.init ().create_struct_tc (UserHelper.id (), "User", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static User read ( InputStream istream)
	{
		User value = new User ();
		// The order must match write. A stream holding two strings yields the email from the first
		// and the name from the second.
		value.email = istream.read_string ();
		value.name = istream.read_string ();
		return value;
	}

	public static void write ( OutputStream ostream, User value)
	{
		ostream.write_string (value.email);
		ostream.write_string (value.name);
	}

}
