/*
 * Marshals SystemParameter as two consecutive CORBA strings, name then value. read rebuilds a new
 * object from the same two strings. PreprocessorHelper calls read and write once per array element
 * and wraps type() in a sequence typecode, so this layout repeats for every pair in a
 * Preprocessor.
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
//	SystemParameterHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class SystemParameterHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/SystemParameter:1.0";

	public static void insert ( Any any, SystemParameter value)
	{
		OutputStream out = any.create_output_stream ();
		// The typecode is applied to the Any before writing. read_value then takes the encoded
		// pair back into the Any under that typecode.
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static SystemParameter extract ( Any any)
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
			members[0] = new StructMember ("name", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("value", ORB.init ().create_string_tc (0), null);
			__typeCode = ORB.init ().create_struct_tc (SystemParameterHelper.id (), "SystemParameter", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static SystemParameter read ( InputStream istream)
	{
		SystemParameter value = new SystemParameter ();
		// The two strings have the same type, so nothing on the wire tells them apart. Only their
		// order keeps name and value from swapping.
		value.name = istream.read_string ();
		value.value = istream.read_string ();
		return value;
	}

	public static void write ( OutputStream ostream, SystemParameter value)
	{
		ostream.write_string (value.name);
		ostream.write_string (value.value);
	}

}
