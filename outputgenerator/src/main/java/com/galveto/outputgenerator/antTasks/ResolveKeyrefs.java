package com.galveto.outputgenerator.antTasks;

import com.galveto.outputgenerator.utils.KeyrefResolver;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.LogLevel;

/**
 * This ant task resolves keyrefs
 */
public class ResolveKeyrefs extends Task {

    /**
     * Defaults to empty, so the null check only fires if null is set explicitly.
     */
    private String file = "";

    public void setFile(String file) {
        this.file = file;
    }

    public void execute() {
        if (file == null)
            throw new BuildException("file not set");

        log("Resolving keyrefs for " + file);
        KeyrefResolver krr = getKyerefResolver(file);
        krr.resolveKeys();
        // Resolution errors are logged at error level but do not fail the build.
        List<String> errors = krr.getErrors();
        // log errors
        for (String error: errors) {
            log(error, LogLevel.ERR.getLevel());
        }
    }

    /**
     * Factory method to user for ResolveKeyrefs in ant tasks.
     *
     * @param file for which to resolve
     * @return key reference resolver for given file
     */
    protected KeyrefResolver getKyerefResolver(String file) {
        // Uses the field, not the parameter. execute passes the field, so both hold the same
        // value.
        return new KeyrefResolver(this.file, false);
    }
}
