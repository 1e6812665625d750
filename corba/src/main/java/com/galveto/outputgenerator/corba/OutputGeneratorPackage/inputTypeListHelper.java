/*
 * Encodes InputType arrays as an unbounded CORBA sequence for streams and Any values. write sends
 * a 32-bit count and then each element via InputTypeHelper, and read decodes exactly that
 * sequence, so the two stay in step. insert and extract put the same bytes into an Any and read
 * them back out. type builds the aliased type code on first use and caches it.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	inputTypeListHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class inputTypeListHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/inputTypeList:1.0";

	/**
	 * Sets the type, writes the array into the Any's own output stream, and then reads those bytes
	 * back into the Any as its value.
	 */
	public static void insert ( Any any, InputType[] types)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, types);
		any.read_value (out.create_input_stream (), type ());
	}

	public static InputType[] extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Synchronized lazy build: element type code, then an unbounded sequence, then an alias with
	 * the inputTypeList id and name, cached for later calls.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			__typeCode = InputTypeHelper.type ();
			__typeCode = ORB.init ().create_sequence_tc (0, __typeCode);
			__typeCode = ORB.init ().create_alias_tc (inputTypeListHelper.id (), "inputTypeList", __typeCode);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static InputType[] read ( InputStream istream)
	{
		// Allocates the array from the count read off the stream and then fills slot by slot, so
		// one element's bytes must directly follow the previous one's.
		int length = istream.read_long ();
		InputType[] value = new InputType[length];
		for (int i = 0; i < value.length; ++i)
			value[i] = InputTypeHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, InputType[] value)
	{
		// The count goes first so the reader knows how many elements to read; a null array fails
		// here.
		ostream.write_long (value.length);
		for (int i = 0; i < value.length; ++i)
			InputTypeHelper.write (ostream, value[i]);
	}

}
