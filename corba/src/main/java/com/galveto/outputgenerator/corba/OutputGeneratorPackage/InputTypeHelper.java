/*
 * Marshals the one-member InputType struct. write sends name as a CORBA string, and read builds a
 * new InputType from the next string on the stream. insert and extract wrap the same pair of
 * methods for Any values. type() supplies the struct typecode that DocumentHelper embeds in its
 * own.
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
//	InputTypeHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class InputTypeHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/InputType:1.0";

	public static void insert ( Any any, InputType value)
	{
		// The stream comes from the Any, and read_value copies what write put into it back into
		// the Any under the struct typecode.
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static InputType extract ( Any any)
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
			StructMember[] members = new StructMember [1];
			members[0] = new StructMember ("name", ORB.init ().create_string_tc (0), null);
			__typeCode = ORB.init ().create_struct_tc (InputTypeHelper.id (), "InputType", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static InputType read ( InputStream istream)
	{
		// Each call returns a fresh object, so nothing is shared between reads.
		InputType value = new InputType ();
		value.name = istream.read_string ();
		return value;
	}

	public static void write ( OutputStream ostream, InputType value)
	{
		ostream.write_string (value.name);
	}

}
