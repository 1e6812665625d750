/*
 * Moves Document arrays to and from CORBA streams and Any values as an unbounded sequence. write
 * puts a 32-bit count and then each Document through DocumentHelper, and read rebuilds the array
 * from that count, so the two stay symmetric. insert and extract reuse that encoding for Any
 * values. type caches one alias type code keyed by the repository id in _id.
 */
package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

//
//-----------------------------------------------------------------------------------
//	documentListHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class documentListHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/documentList:1.0";

	/**
	 * Writes into a stream obtained from the Any and then reloads the Any from it, so the Any ends
	 * up holding the encoded array with this type.
	 */
	public static void insert ( Any any, Document[] documents)
	{
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, documents);
		any.read_value (out.create_input_stream (), type ());
	}

	public static Document[] extract ( Any any)
	{
		return read (any.create_input_stream ());
	}

	private static TypeCode __typeCode = null;
	/**
	 * Lazily built once and shared: DocumentHelper's type code, wrapped as an unbounded sequence,
	 * then aliased as documentList.
	 */
	synchronized public static TypeCode type ()
	{
		if (__typeCode == null)
		{
			__typeCode = DocumentHelper.type ();
			__typeCode = ORB.init ().create_sequence_tc (0, __typeCode);
			__typeCode = ORB.init ().create_alias_tc (documentListHelper.id (), "documentList", __typeCode);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static Document[] read ( InputStream istream)
	{
		// A count of 0 gives an empty array and no element reads.
		int length = istream.read_long ();
		Document[] value = new Document[length];
		for (int i = 0; i < value.length; ++i)
			value[i] = DocumentHelper.read (istream);
		return value;
	}

	public static void write ( OutputStream ostream, Document[] value)
	{
		// Elements follow the count in array order; read depends on that same order.
		ostream.write_long (value.length);
		for (int i = 0; i < value.length; ++i)
			DocumentHelper.write (ostream, value[i]);
	}

}
