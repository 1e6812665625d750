/*
 * Combines the generator operations with CORBA object behaviour into one remote reference type.
 */
package com.galveto.outputgenerator.corba;

import org.omg.CORBA.portable.IDLEntity;

public interface OutputGenerator extends OutputGeneratorOperations, org.omg.CORBA.Object, IDLEntity {}
