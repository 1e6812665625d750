/*
 * Marshals Preprocessor: the name as a string, then userdefs through UserParametersHelper, then
 * systemparameters as a long count followed by each pair from SystemParameterHelper. The two
 * arrays are handled differently. userdefs is passed whole to its helper, which supplies both its
 * encoding and its typecode. systemparameters is counted and looped here, and type() wraps it in a
 * sequence typecode. read, write and the typecode must keep the same order.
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
//	PreprocessorHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class PreprocessorHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/Preprocessor:1.0";

	public static void insert ( Any any, Preprocessor value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static Preprocessor extract ( Any any)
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
			// The userdefs member uses the typecode from UserParametersHelper as it is, without
			// wrapping it here, because that helper reads and writes the whole array.
			members[1] = new StructMember ("userdefs", UserParametersHelper.type (), null);
			members[2] = new StructMember ("systemparameters", ORB.init ().create_sequence_tc (0, SystemParameterHelper.type ()), null);
			__typeCode = ORB.init ().create_struct_tc (PreprocessorHelper.id (), "Preprocessor", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static Preprocessor read ( InputStream istream)
	{
		Preprocessor value = new Preprocessor ();
		value.name = istream.read_string ();
		// The userdefs helper must consume all of its bytes before the count of system parameters
		// can be read.
		value.userdefs = UserParametersHelper.read (istream);
		int systemparametersLength = istream.read_long ();
		// With a count of 3 the loop reads three name/value pairs, and a count of 0 leaves an
		// empty array.
		value.systemparameters = new SystemParameter[systemparametersLength];
		for (int i = 0; i < value.systemparameters.length; ++i)
			value.systemparameters[i] = SystemParameterHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, Preprocessor value)
	{
		ostream.write_string (value.name);
		UserParametersHelper.write (ostream, value.userdefs);
		ostream.write_long (value.systemparameters.length);
		for (int i = 0; i < value.systemparameters.length; ++i)
			SystemParameterHelper.write (ostream, value.systemparameters[i]);
	}

}
