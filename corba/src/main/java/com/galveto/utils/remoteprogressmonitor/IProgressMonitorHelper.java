package com.galveto.utils.remoteprogressmonitor;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.Delegate;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Marshalling and narrowing of IProgressMonitor references. A nil reference reads back as null,
 * and null is written as a nil reference.
 */
abstract public class IProgressMonitorHelper {
    private static String _id = "IDL:com/galveto/utils/remoteprogressmonitor/IProgressMonitor:1.0";

    private static TypeCode __typeCode = null;

    public synchronized static TypeCode type() {
        if (__typeCode == null) {
            __typeCode = ORB.init().create_interface_tc(id(), "IProgressMonitor");
        }
        return __typeCode;
    }

    public static String id() {
        return _id;
    }

    public static IProgressMonitor read(final InputStream in) {
        return narrow(in.read_Object(_IProgressMonitorStub.class));
    }

    public static void write(final OutputStream out, final IProgressMonitor that) {
        out.write_Object(that);
    }

    public static IProgressMonitor narrow(final org.omg.CORBA.Object obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof IProgressMonitor) {
            return (IProgressMonitor) obj;
        } else if (!obj._is_a(id())) {
            throw new BAD_PARAM();
        }
        Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        _IProgressMonitorStub stub = new _IProgressMonitorStub();
        stub._set_delegate(delegate);
        return stub;
    }
}
