package com.galveto.outputgenerator.preprocessor;

/**
 * A name/value pair configured for a preprocessor of an output type (outputtypes.xml).
 */
public class Parameter {

	private String name;
	private String value;

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
