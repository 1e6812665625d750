/*
 * Converts BuildFile to and from CORBA streams and Any values. write emits properties and then
 * ditaval, each as a long length followed by that many octets. read consumes the same layout in
 * the same order, so the two methods and the struct typecode must change together. insert and
 * extract route through write and read, and type() builds its typecode lazily under the class
 * lock.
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
//	BuildFileHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class BuildFileHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/BuildFile:1.0";

	public static void insert ( Any any, BuildFile value)
	{
		// insert marshals the value into a stream created by the Any itself. read_value then loads
		// those bytes back under the struct typecode, so the Any's contents come from the encoded
		// bytes.
		OutputStream out = any.create_output_stream ();
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static BuildFile extract ( Any any)
	{
		// extract reads directly from the Any's stream, so the Any must already hold this struct's
		// layout.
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
			members[0] = new StructMember ("properties", ORB.init ().create_sequence_tc (0, ORB.init ().get_primitive_tc (TCKind.tk_octet)), null);
			members[1] = new StructMember ("ditaval", ORB.init ().create_sequence_tc (0, ORB.init ().get_primitive_tc (TCKind.tk_octet)), null);
			__typeCode = ORB.init ().create_struct_tc (BuildFileHelper.id (), "BuildFile", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static BuildFile read ( InputStream istream)
	{
		BuildFile value = new BuildFile ();
		// The length prefix sizes the array exactly. A prefix of 3 allocates three bytes and reads
		// three octets, and a prefix of 0 gives an empty array rather than null.
		int propertiesLength = istream.read_long ();
		value.properties = new byte[propertiesLength];
		istream.read_octet_array (value.properties, 0, propertiesLength);
		int ditavalLength = istream.read_long ();
		value.ditaval = new byte[ditavalLength];
		istream.read_octet_array (value.ditaval, 0, ditavalLength);
		return value;
	}

	public static void write ( OutputStream ostream, BuildFile value)
	{
		// Both arrays must be non-null, because their lengths are read here. An empty array writes
		// a zero length and no octets.
		ostream.write_long (value.properties.length);
		ostream.write_octet_array (value.properties, 0, value.properties.length);
		ostream.write_long (value.ditaval.length);
		ostream.write_octet_array (value.ditaval, 0, value.ditaval.length);
	}

}
