/*
 * Converts between CORBA object references and the OutputGenerator type. read and write put a
 * reference on a stream, insert and extract go through an Any, and narrow wraps a plain reference
 * in a _OutputGeneratorStub. The repository id returned by id() feeds both the lazily built
 * TypeCode and the type check in narrow.
 */
package com.galveto.outputgenerator.corba;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

abstract public class OutputGeneratorHelper {
    /**
     * Must equal the ids listed in the stub and the servant, since narrow checks a reference
     * against it with _is_a.
     */
    private static String _id = "IDL:com/galveto/outputgenerator/corba/OutputGenerator:1.0";

    /**
     * Sets the Any's type, then reads the reference back from the stream just written, so the Any
     * holds the value together with the interface TypeCode.
     */
    public static void insert(final Any a, final OutputGenerator that) {
        final org.omg.CORBA.portable.OutputStream out = a.create_output_stream();
        a.type(type());
        write(out, that);
        a.read_value(out.create_input_stream(), type());
    }

    public static OutputGenerator extract(final Any a) {
        return read(a.create_input_stream());
    }

    private static org.omg.CORBA.TypeCode __typeCode = null;

    /**
     * Built once, on the first call, using the default singleton ORB; synchronized so that
     * concurrent first callers create only one TypeCode.
     */
    public synchronized static TypeCode type() {
        if (__typeCode == null) {
            final ORB orb = ORB.init();
            __typeCode = orb.create_interface_tc(
                    id(), "OutputGenerator");
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static OutputGenerator read(final InputStream in) {
        // The ORB builds the reference as a _OutputGeneratorStub, so narrow normally returns it
        // through its instanceof branch.
        return narrow(in.read_Object(_OutputGeneratorStub.class));
    }

    public static void write(final OutputStream out, final OutputGenerator that) {
        out.write_Object(that);
    }

    /**
     * Returns null for null and casts objects already of this type. Otherwise it asks the object
     * through _is_a and throws BAD_PARAM when the id is not supported. A supported reference must
     * be an ObjectImpl, whose delegate is then shared with a new stub.
     */
    public static OutputGenerator narrow(final org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof OutputGenerator) {
            return (OutputGenerator) obj;
        } else if (!obj._is_a(id())) {
            throw new BAD_PARAM();
        }

        Delegate delegate =
                ((ObjectImpl) obj)._get_delegate();
        _OutputGeneratorStub stub = new _OutputGeneratorStub();
        stub._set_delegate(delegate);

        return stub;
    }

    /**
     * Same as narrow but without the _is_a query, so the reference's type is not verified before
     * it is wrapped.
     */
    public static OutputGenerator unchecked_narrow(final org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof OutputGenerator) {
            return (OutputGenerator) obj;
        }

        Delegate delegate =
                ((ObjectImpl) obj)._get_delegate();
        _OutputGeneratorStub stub = new _OutputGeneratorStub();
        stub._set_delegate(delegate);

        return stub;
    }


}
