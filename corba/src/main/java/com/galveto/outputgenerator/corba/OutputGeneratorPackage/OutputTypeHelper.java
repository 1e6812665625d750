/*
 * Marshals OutputType: the name as a string, then the preprocessors as a long count followed by
 * each Preprocessor encoded by PreprocessorHelper. read mirrors write step by step, so changes to
 * the Preprocessor layout carry into this sequence without edits here. type() wraps the
 * PreprocessorHelper typecode in a sequence typecode inside the struct.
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
//	OutputTypeHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class OutputTypeHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/OutputType:1.0";

	public static void insert ( Any any, OutputType value)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static OutputType extract ( Any any)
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
			// A bound of 0 makes the sequence typecode unbounded, which matches write, since write
			// sends an array of any length.
			members[1] = new StructMember ("preprocessors", ORB.init ().create_sequence_tc (0, PreprocessorHelper.type ()), null);
			__typeCode = ORB.init ().create_struct_tc (OutputTypeHelper.id (), "OutputType", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static OutputType read ( InputStream istream)
	{
		OutputType value = new OutputType ();
		value.name = istream.read_string ();
		// The count sizes the array and drives the loop. With two preprocessors the stream holds 2
		// followed by two complete Preprocessor encodings, and a count of 0 gives an empty array.
		int preprocessorsLength = istream.read_long ();
		value.preprocessors = new Preprocessor[preprocessorsLength];
		for (int i = 0; i < value.preprocessors.length; ++i)
			value.preprocessors[i] = PreprocessorHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, OutputType value)
	{
		ostream.write_string (value.name);
		// The count goes first so that read can allocate the array before decoding its elements.
		// The array must be non-null, because its length is read here.
		ostream.write_long (value.preprocessors.length);
		for (int i = 0; i < value.preprocessors.length; ++i)
			PreprocessorHelper.write (ostream, value.preprocessors[i]);
	}

}
