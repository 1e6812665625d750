/*
 * Encodes UserParameter arrays as an unbounded CORBA sequence. The wire form is a 32-bit count
 * followed by each element written by UserParameterHelper, and read and write must agree on that
 * form. insert and extract use the same form to store an array in an Any or recover one from it.
 * type lazily builds the alias type code under the repository id in _id.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	UserParametersHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class UserParametersHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/UserParameters:1.0";

	/**
	 * The Any's type is set before the data is written, and read_value then loads the encoded
	 * bytes back into the Any under that type.
	 */
	public static void insert ( Any any, UserParameter[] parameters)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, parameters);
		any.read_value (out.create_input_stream (), type ());
	}

	public static UserParameter[] extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Synchronized so only one thread builds the cached value: element type code, then an
	 * unbounded sequence of it, then an alias named UserParameters.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			__typeCode = UserParameterHelper.type ();
			__typeCode = ORB.init ().create_sequence_tc (0, __typeCode);
			__typeCode = ORB.init ().create_alias_tc (UserParametersHelper.id (), "UserParameters", __typeCode);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static UserParameter[] read ( InputStream istream)
	{
		// For example, a stream holding 2 and then two encoded parameters yields a two-element
		// array in the same order.
		int length = istream.read_long ();
		UserParameter[] value = new UserParameter[length];
		for (int i = 0; i < value.length; ++i)
			value[i] = UserParameterHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, UserParameter[] value)
	{
		// Dereferences the array for its length, so null input throws before the stream is
		// touched.
		ostream.write_long (value.length);
		for (int i = 0; i < value.length; ++i)
			UserParameterHelper.write (ostream, value[i]);
	}

}
