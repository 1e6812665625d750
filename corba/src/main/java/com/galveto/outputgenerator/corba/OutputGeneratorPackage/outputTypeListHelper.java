/*
 * Serializes OutputType arrays as an unbounded CORBA sequence. write emits a 32-bit length and
 * each element through OutputTypeHelper, and read takes the length and decodes that many elements,
 * so changes to one must match the other. insert and extract apply this encoding to Any values.
 * type lazily creates and caches the alias type code for the repository id in _id.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	outputTypeListHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class outputTypeListHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/outputTypeList:1.0";

	/**
	 * Order matters: the Any's type is set, the array is encoded, and read_value then installs the
	 * encoded bytes together with the type code.
	 */
	public static void insert ( Any any, OutputType[] types)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, types);
		any.read_value (out.create_input_stream (), type ());
	}

	public static OutputType[] extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Computed once under the class lock: OutputTypeHelper's code becomes an unbounded sequence,
	 * then an alias named outputTypeList.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			__typeCode = OutputTypeHelper.type ();
			__typeCode = ORB.init ().create_sequence_tc (0, __typeCode);
			__typeCode = ORB.init ().create_alias_tc (outputTypeListHelper.id (), "outputTypeList", __typeCode);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static OutputType[] read ( InputStream istream)
	{
		// Reading 4 from the stream produces a four-slot array, filled by four consecutive
		// OutputTypeHelper reads.
		int length = istream.read_long ();
		OutputType[] value = new OutputType[length];
		for (int i = 0; i < value.length; ++i)
			value[i] = OutputTypeHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, OutputType[] value)
	{
		// Writes the length before the elements, matching the layout read expects; null input
		// throws NullPointerException.
		ostream.write_long (value.length);
		for (int i = 0; i < value.length; ++i)
			OutputTypeHelper.write (ostream, value[i]);
	}

}
