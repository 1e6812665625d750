/*
 * Marshals SystemException, an exception that carries a message and a byte dump, for CORBA streams
 * and Any values. Unlike the struct helpers, read and write both carry the repository id before
 * the members. write substitutes empty values for nulls, so a sender does not have to fill both
 * fields. read always returns a non-null dump array, and the array is empty when the dump was sent
 * empty.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	SystemExceptionHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class SystemExceptionHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemException:1.0";

	public static void insert ( Any any, SystemException value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static SystemException extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			StructMember[] members = new StructMember [2];
			members[0] = new StructMember ("message", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("tempDump", ORB.init ().create_sequence_tc (0, ORB.init ().get_primitive_tc (TCKind.tk_octet)), null);
			// Using create_exception_tc marks this typecode as an exception rather than a struct.
			// Its members list only message and tempDump, not the id that the stream carries
			// first.
			__typeCode = ORB.init ().create_exception_tc (SystemExceptionHelper.id (), "SystemException", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	/**
	 * The repository id comes first on the wire, then the members.
	 */
	public static SystemException read ( InputStream istream)
	{
		SystemException value = new SystemException ();
		// The id string is read and discarded, because the constructor has already fixed the
		// object's id. Skipping this read would shift message and tempDump by one field.
		istream.read_string ();
		value.message = istream.read_string ();
		// A dump sent as null arrives as length 0 and is read back as an empty array.
		int length = istream.read_long ();
		value.tempDump = new byte[length];
		istream.read_octet_array (value.tempDump, 0, length);
		return value;
	}

	/**
	 * The server builds many of these from exception messages and without a dump, so a null
	 * message travels as "" and a null dump as an empty one.
	 */
	public static void write ( OutputStream ostream, SystemException value)
	{
		ostream.write_string (id ());
		ostream.write_string (value.message == null ? "" : value.message);
		byte[] tempDump = value.tempDump == null ? new byte[0] : value.tempDump;
		ostream.write_long (tempDump.length);
		ostream.write_octet_array (tempDump, 0, tempDump.length);
	}

}
