/*
 * Checks the configuration queries of the CORBA server: the public output types in configured
 * order with their preprocessors and parameters, lookup of one output type by name, the input
 * types of an output type, and values the configuration reader hands out after processing them.
 */
package com.galveto.outputgenerator.corba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galveto.outputgenerator.configuration.ConfigurationReader;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.InputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.OutputType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.ParameterType;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.Preprocessor;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.UserParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The configuration jobs, asked of the started server by a CORBA client.
 */
public class OutputTypesTest extends ServerTestSupport {

    @Test
    public void publicOutputTypesWithTheirParameters() throws Exception {
        List<String> names = new ArrayList<String>();
        OutputType dita = null;
        // names keeps the order returned; dita ends as the type named dita, or stays null if none
        // is returned.
        for (OutputType type : server.getOutputTypes()) {
            names.add(type.name);
            dita = type.name.equals("dita") ? type : dita;
        }
        // system, which getOutputType does find, is absent from this list.
        assertEquals(List.of("help", "dita"), names);
        Preprocessor conditions = dita.preprocessors[0];
        assertEquals("Conditions", conditions.name);
        UserParameter audience = conditions.userdefs[0];
        assertEquals("Audience", audience.label);
        assertEquals(ParameterType.LIST, audience.type);
        assertEquals("expert", audience.upvalues[1].name);
        // _default is the name the IDL-to-Java mapping gives a field called default, a Java
        // reserved word.
        assertEquals(true, audience.upvalues[0]._default);
        assertEquals("operator", conditions.systemparameters[0].name);
        // The second preprocessor declares four system parameters.
        assertEquals(4, dita.preprocessors[1].systemparameters.length);
    }

    @Test
    public void outputTypeByNameIgnoringCaseSystemTypesIncluded() throws Exception {
        // The lookup ignores case and, unlike getOutputTypes, finds the system type.
        assertEquals("system", server.getOutputType("SYSTEM").name);
        try {
            server.getOutputType("epub");
            fail();
        } catch (SystemException e) {
            assertEquals("Unsupported Output Type.", e.getMessage());
        }
    }

    @Test
    public void inputTypesOfAnOutputType() throws Exception {
        List<String> names = new ArrayList<String>();
        for (InputType type : server.getInputTypes("system")) {
            names.add(type.name);
        }
        assertEquals(List.of("system", "none"), names);
        // An unknown output type gives an empty array here, whereas getOutputType throws for the
        // same name.
        assertEquals(0, server.getInputTypes("epub").length);
    }

    @Test
    public void anEncryptedPasswordIsDecrypted() throws Exception {
        // Read from the configuration singleton in this JVM rather than over CORBA; getPassword
        // must return the plain value.
        assertEquals("outgen", ConfigurationReader.getInstance().getConfiguration().getPassword());
    }

    @Test
    public void aDateParameterWithoutFormatKeepsItsValueAttribute() throws Exception {
        // The date parameter has no format, so its value attribute comes through as the literal
        // text.
        UserParameter issued = server.getOutputType("abstract").preprocessors[0].userdefs[0];
        assertEquals(ParameterType.DATE, issued.type);
        assertEquals("today", issued.values);
    }
}
