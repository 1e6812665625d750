package com.galveto.utils.remoteprogressmonitor;

import org.omg.CORBA.portable.IDLEntity;

/**
 * Reference to the progress monitor of a client. The client serves the object; every call made
 * here travels back to it.
 */
public interface IProgressMonitor extends org.omg.CORBA.Object, IDLEntity {

    void beginTask(String name, int totalWork);

    void subTask(String name);

    void worked(int work);

    void done();

    boolean isCanceled();
}
