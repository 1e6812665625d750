/*
 * Marshals UserParameterValue arrays as an unbounded CORBA sequence. write emits a 32-bit element
 * count and then each element through UserParameterValueHelper, and read consumes the same layout,
 * so the two must change together. insert and extract carry such an array in an Any with that
 * encoding. type builds the alias type code once and caches it, naming the sequence with the
 * repository id in _id.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	UserParameterValuesHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class UserParameterValuesHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/UserParameterValues:1.0";

	/**
	 * Sets the Any's type first, then encodes the array into a stream created by the Any, then
	 * reloads the Any from that stream so the value and its type code match.
	 */
	public static void insert ( Any any, UserParameterValue[] values)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, values);
		any.read_value (out.create_input_stream (), type ());
	}

	public static UserParameterValue[] extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Built once under the class lock and then reused: the element type code, wrapped as a
	 * sequence with bound 0 (unbounded), then aliased under the repository id and name.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			__typeCode = UserParameterValueHelper.type ();
			__typeCode = ORB.init ().create_sequence_tc (0, __typeCode);
			__typeCode = ORB.init ().create_alias_tc (UserParameterValuesHelper.id (), "UserParameterValues", __typeCode);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static UserParameterValue[] read ( InputStream istream)
	{
		// The count comes straight from the stream: a count of 3 allocates three slots and reads
		// three elements in order.
		int length = istream.read_long ();
		UserParameterValue[] value = new UserParameterValue[length];
		for (int i = 0; i < value.length; ++i)
			value[i] = UserParameterValueHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, UserParameterValue[] value)
	{
		// A null array throws NullPointerException here, before anything is written.
		ostream.write_long (value.length);
		for (int i = 0; i < value.length; ++i)
			UserParameterValueHelper.write (ostream, value[i]);
	}

}
