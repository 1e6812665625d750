package com.deltaxml.dita;

/**
 * Stand-in for DeltaXML's InvalidCalsTableBehaviour: a small working replacement written from the
 * project's calls, not the vendor's code.
 * <p>
 * What the compare does with a CALS table it cannot compare cell by cell. The stand-in compares
 * tables element by element like any other content, so the choice is only recorded.
 */
public enum InvalidCalsTableBehaviour {
    /** The table is handed up to be compared as a whole. */
    PROPAGATE_UP("propagateUp");

    private final String name;

    InvalidCalsTableBehaviour(String name) {
        this.name = name;
    }

    /**
     * The constant with the given name, e.g. "propagateUp"; IllegalArgumentException for an
     * unknown name.
     */
    public static InvalidCalsTableBehaviour getInvalidCalsTableBehaviour(String name) {
        for (InvalidCalsTableBehaviour b : values()) {
            if (b.name.equals(name)) {
                return b;
            }
        }
        throw new IllegalArgumentException("Unknown invalid CALS table behaviour: " + name);
    }
}
