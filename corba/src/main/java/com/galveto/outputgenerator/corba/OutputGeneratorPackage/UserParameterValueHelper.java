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
//	UserParameterValueHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class UserParameterValueHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/UserParameterValue:1.0";

	public static void insert ( Any any, UserParameterValue value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static UserParameterValue extract ( Any any)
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
			StructMember[] members = new StructMember [3];
			members[0] = new StructMember ("name", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("_default", ORB.init ().get_primitive_tc (TCKind.tk_boolean), null);
			members[2] = new StructMember ("label", ORB.init ().create_string_tc (0), null);
			__typeCode = ORB.init ().create_struct_tc (UserParameterValueHelper.id (), "UserParameterValue", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static UserParameterValue read ( InputStream istream)
	{
		UserParameterValue value = new UserParameterValue ();
		value.name = istream.read_string ();
		value._default = istream.read_boolean ();
		value.label = istream.read_string ();
		return value;
	}

	public static void write ( OutputStream ostream, UserParameterValue value)
	{
		ostream.write_string (value.name);
		ostream.write_boolean (value._default);
		ostream.write_string (value.label);
	}

}
