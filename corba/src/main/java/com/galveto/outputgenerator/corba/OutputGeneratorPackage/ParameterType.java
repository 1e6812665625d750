package com.galveto.outputgenerator.corba.OutputGeneratorPackage;

import org.omg.CORBA.portable.IDLEntity;

//
//-----------------------------------------------------------------------------------
//	ParameterType
//-----------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------
//
/**
 * Travels as its ordinal, so the order of the constants is the wire order.
 */
public enum ParameterType implements IDLEntity
{
	LIST, CHOICE, _STRING, DATE, INTEGER, INDEX_LIST, INDEX_CHOICE
}
