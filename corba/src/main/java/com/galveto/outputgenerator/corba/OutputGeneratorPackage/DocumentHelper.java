/*
 * Marshals Document to and from CORBA streams and Any values by writing its nine members in a
 * fixed order and reading them back in the same order. Nested members are delegated: the two users
 * go to UserHelper, and the input and output types go to InputTypeHelper and OutputTypeHelper. The
 * document bytes are written inline as a length-prefixed octet sequence. type() composes the
 * struct typecode from the nested helpers' typecodes, so its first call also triggers their lazy
 * builds.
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
//	DocumentHelper
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
abstract public class DocumentHelper {

	private static String  _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator/Document:1.0";

	public static void insert ( Any any, Document value)
	{
		OutputStream out = any.create_output_stream ();
		// The typecode is set before write fills the stream. read_value then reloads the written
		// bytes into the Any under that same typecode.
		any.type (type ());
		write (out, value);
		any.read_value (out.create_input_stream (), type ());
	}

	public static Document extract ( Any any)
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
			StructMember[] members = new StructMember [9];
			members[0] = new StructMember ("address", ORB.init ().create_string_tc (0), null);
			members[1] = new StructMember ("docbase", ORB.init ().create_string_tc (0), null);
			// Writer and publisher both take the typecode cached by UserHelper, so the two members
			// refer to the same User definition.
			members[2] = new StructMember ("writer", UserHelper.type (), null);
			members[3] = new StructMember ("publisher", UserHelper.type (), null);
			members[4] = new StructMember ("documentId", ORB.init ().create_string_tc (0), null);
			members[5] = new StructMember ("collection", ORB.init ().create_string_tc (0), null);
			members[6] = new StructMember ("inputType", InputTypeHelper.type (), null);
			members[7] = new StructMember ("outputType", OutputTypeHelper.type (), null);
			members[8] = new StructMember ("document", ORB.init ().create_sequence_tc (0, ORB.init ().get_primitive_tc (TCKind.tk_octet)), null);
			__typeCode = ORB.init ().create_struct_tc (DocumentHelper.id (), "Document", members);
		}
		return __typeCode;
	}

	public static String id ()
	{
		return _id;
	}

	public static Document read ( InputStream istream)
	{
		Document value = new Document ();
		// Fields come off the stream strictly in the order write used. Each nested helper consumes
		// its own members before the next field is read.
		value.address = istream.read_string ();
		value.docbase = istream.read_string ();
		value.writer = UserHelper.read (istream);
		value.publisher = UserHelper.read (istream);
		value.documentId = istream.read_string ();
		value.collection = istream.read_string ();
		value.inputType = InputTypeHelper.read (istream);
		value.outputType = OutputTypeHelper.read (istream);
		// A length of 0 gives an empty array. The number of octets read must match what write sent
		// after its length prefix.
		int documentLength = istream.read_long ();
		value.document = new byte[documentLength];
		istream.read_octet_array (value.document, 0, documentLength);
		return value;
	}

	public static void write ( OutputStream ostream, Document value)
	{
		// Reordering any of these calls without changing read and the typecode in the same way
		// would misalign every later field on the stream.
		ostream.write_string (value.address);
		ostream.write_string (value.docbase);
		UserHelper.write (ostream, value.writer);
		UserHelper.write (ostream, value.publisher);
		ostream.write_string (value.documentId);
		ostream.write_string (value.collection);
		InputTypeHelper.write (ostream, value.inputType);
		OutputTypeHelper.write (ostream, value.outputType);
		ostream.write_long (value.document.length);
		ostream.write_octet_array (value.document, 0, value.document.length);
	}

}
