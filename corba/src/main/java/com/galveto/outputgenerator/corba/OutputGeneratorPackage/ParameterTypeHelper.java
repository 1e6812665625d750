/*
 * Maps ParameterType to CORBA. write sends the constant's ordinal as a long, and read indexes
 * values() with the long it receives. type() builds an enum typecode whose member names come from
 * the constants. Both directions depend on the declaration order of the constants, which must
 * match on both ends.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	ParameterTypeHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class ParameterTypeHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/ParameterType:1.0";

	public static void insert ( Any any, ParameterType value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static ParameterType extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			// Each name is placed at its ordinal, so the typecode lists the names in declaration
			// order, from LIST to INDEX_CHOICE.
			String[] members = new String[ParameterType.values ().length];
			for (ParameterType type : ParameterType.values ())
				members[type.ordinal ()] = type.name ();
			__typeCode = ORB.init ().create_enum_tc (ParameterTypeHelper.id (), "ParameterType", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static ParameterType read ( InputStream istream)
	{
		// INTEGER travels as 4, and a received 4 yields INTEGER. A value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		return ParameterType.values ()[istream.read_long ()];
	}

	public static void write ( OutputStream ostream, ParameterType value)
	{
		ostream.write_long (value.ordinal ());
	}

}
