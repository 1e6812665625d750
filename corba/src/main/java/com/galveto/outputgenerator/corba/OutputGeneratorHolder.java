/*
 * Wraps one OutputGenerator reference so it can be passed where a Streamable is needed; each
 * method hands the value to OutputGeneratorHelper for reading, writing and its TypeCode.
 */
package com.galveto.outputgenerator.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

final public class OutputGeneratorHolder implements Streamable {
    public OutputGenerator value = null;

    public OutputGeneratorHolder() {
    }

    public OutputGeneratorHolder(final OutputGenerator value) {
        this.value = value;
    }

    public void _read(final InputStream in) {
        value = OutputGeneratorHelper.read(in);
    }

    public void _write(final OutputStream out) {
        OutputGeneratorHelper.write(out, value);
    }

    public TypeCode _type() {
        return OutputGeneratorHelper.type();
    }

}
