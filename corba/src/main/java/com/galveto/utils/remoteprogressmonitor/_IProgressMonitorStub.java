package com.galveto.utils.remoteprogressmonitor;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.MARSHAL;

/**
 * Server-side proxy of a client's progress monitor: each call is sent back to the client and
 * waits for its reply. The operation names are those the client's servant dispatches on.
 */
public class _IProgressMonitorStub extends ObjectImpl implements IProgressMonitor {

    private static String[] __ids = {"IDL:com/galveto/utils/remoteprogressmonitor/IProgressMonitor:1.0"};

    public String[] _ids() {
        return __ids.clone();
    }

    public void beginTask(final String name, final int totalWork) {
        OutputStream _out = _request("beginTask", true);
        _out.write_string(name);
        _out.write_long(totalWork);
        call(_out);
    }

    public void subTask(final String name) {
        OutputStream _out = _request("subTask", true);
        _out.write_string(name);
        call(_out);
    }

    public void worked(final int work) {
        OutputStream _out = _request("worked", true);
        _out.write_long(work);
        call(_out);
    }

    public void done() {
        call(_request("done", true));
    }

    public boolean isCanceled() {
        InputStream _in = null;
        try {
            _in = _invoke(_request("isCanceled", true));
            return _in.read_boolean();
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            throw new MARSHAL(_exception.getId());
        } catch (RemarshalException _exception) {
            return isCanceled();
        } finally {
            _releaseReply(_in);
        }
    }

    /**
     * Sends a request that has no result and releases the reply.
     */
    private void call(final OutputStream _out) {
        InputStream _in = null;
        try {
            _in = _invoke(_out);
        } catch (ApplicationException _exception) {
            _in = _exception.getInputStream();
            throw new MARSHAL(_exception.getId());
        } catch (RemarshalException _exception) {
            throw new MARSHAL("remarshal requested");
        } finally {
            _releaseReply(_in);
        }
    }
}
