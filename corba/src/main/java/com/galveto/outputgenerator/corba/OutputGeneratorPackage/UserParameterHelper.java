/*
 * Marshals UserParameter field by field in the fixed order name, label, mandatory, type, format,
 * tooltip and values, followed by upvalues, which goes to UserParameterValuesHelper. read consumes
 * the stream in exactly that order. type() lists the eight members the same way and takes the enum
 * and upvalues typecodes from their helpers. read, write and type() must all keep this order.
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
//	UserParameterHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class UserParameterHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/UserParameter:1.0";

	public static void insert ( Any any, UserParameter value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static UserParameter extract ( Any any)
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
			StructMember[] members = new StructMember [8];
			members[0] = new StructMember ("name", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("label", ORB.init ().create_string_tc (0), null);
			// mandatory uses a primitive boolean typecode, so it has no null state and stays false
			// when a built value never sets it.
			members[2] = new StructMember ("mandatory", ORB.init ().get_primitive_tc (TCKind.tk_boolean), null);
			members[3] = new StructMember ("type", ParameterTypeHelper.type (), null);
			members[4] = new StructMember ("format", ORB.init ().create_string_tc (0), null);
			members[5] = new StructMember ("tooltip", ORB.init ().create_string_tc (0), null);
			members[6] = new StructMember ("values", ORB.init ().create_string_tc (0), null);
			members[7] = new StructMember ("upvalues", UserParameterValuesHelper.type (), null);
			__typeCode = ORB.init ().create_struct_tc (UserParameterHelper.id (), "UserParameter", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static UserParameter read ( InputStream istream)
	{
		UserParameter value = new UserParameter ();
		value.name = istream.read_string ();
		value.label = istream.read_string ();
		value.mandatory = istream.read_boolean ();
		// The flag is a single boolean on the wire and type is a long ordinal, so reading them out
		// of order would misalign every field after them.
		value.type = ParameterTypeHelper.read (istream);
		value.format = istream.read_string ();
		value.tooltip = istream.read_string ();
		value.values = istream.read_string ();
		// upvalues comes last, so the encoding from its helper ends this parameter's bytes on the
		// stream.
		value.upvalues = UserParameterValuesHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, UserParameter value)
	{
		ostream.write_string (value.name);
		ostream.write_string (value.label);
		ostream.write_boolean (value.mandatory);
		// The enum goes out as its ordinal through ParameterTypeHelper, so CHOICE, for example, is
		// written as 1.
		ParameterTypeHelper.write (ostream, value.type);
		ostream.write_string (value.format);
		ostream.write_string (value.tooltip);
		ostream.write_string (value.values);
		UserParameterValuesHelper.write (ostream, value.upvalues);
	}

}
