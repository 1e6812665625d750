package com.galveto.outputgenerator.utils;

import java.util.Set;

/**
 * An element of a DTD as a graph vertex: its name and the names of its attributes. Two vertices
 * are equal when their element names are equal; the attributes take no part in it.
 */
public class DOMVertex {
    private String name;
    private Set<String> attributes;

    public DOMVertex(String name, Set<String> attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return name;
    }

    public Set<String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DOMVertex && name.equals(((DOMVertex) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
