package com.galveto.utils.xml;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.xerces.impl.dtd.DTDGrammar;
import org.apache.xerces.impl.dtd.XMLAttributeDecl;
import org.apache.xerces.impl.dtd.XMLElementDecl;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.EntityResolver;

/**
 * Answers questions about the elements a DTD declares: the attributes of an element and the
 * elements its content model allows.
 */
public class DTDHelper {

	private final DTDGrammar grammar;

	/**
	 * Reads a DTD, resolving the entities it references through a resolver.
	 * 
	 * @param dtd the location of the DTD.
	 * @param resolver resolves the external entities (modules) of the DTD; null to read them from
	 *            their system ids.
	 * @throws IOException if the DTD or one of its modules cannot be read or parsed.
	 */
	public DTDHelper(URL dtd, EntityResolver resolver) throws IOException {
		XMLGrammarPreparser preparser = new XMLGrammarPreparser();
		preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
		if (resolver != null) {
			preparser.setEntityResolver(new EntityResolverWrapper(resolver));
		}
		try {
			grammar = (DTDGrammar) preparser.preparseGrammar(XMLGrammarDescription.XML_DTD,
					new XMLInputSource(null, dtd.toString(), null));
		} catch (RuntimeException e) {
			throw new IOException("Unable to read DTD " + dtd + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads a DTD, its modules being read from their system ids.
	 * 
	 * @param dtd the location of the DTD.
	 * @throws IOException if the DTD or one of its modules cannot be read or parsed.
	 */
	public DTDHelper(URI dtd) throws IOException {
		this(dtd.toURL(), null);
	}

	/**
	 * @param element an element name.
	 * @return the names of the attributes declared for the element, in declaration order; empty
	 *         for an element the DTD does not declare.
	 */
	public Set<String> getAttributeList(String element) {
		Set<String> attributes = new LinkedHashSet<String>();
		int index = grammar.getElementDeclIndex(element.intern());
		if (index >= 0) {
			XMLAttributeDecl decl = new XMLAttributeDecl();
			for (int i = grammar.getFirstAttributeDeclIndex(index); i >= 0; i = grammar.getNextAttributeDeclIndex(i)) {
				grammar.getAttributeDecl(i, decl);
				attributes.add(decl.name.rawname);
			}
		}
		return attributes;
	}

	/**
	 * @param element an element name.
	 * @return the names of the elements the element's content model allows as children, each once,
	 *         in the order the model names them (#PCDATA is left out); every declared element for
	 *         ANY content; empty for EMPTY or text-only content and for an element the DTD does
	 *         not declare.
	 */
	public List<String> getPossibleChildrenList(String element) {
		Set<String> children = new LinkedHashSet<String>();
		int index = grammar.getElementDeclIndex(element.intern());
		if (index >= 0 && grammar.getContentSpecType(index) == XMLElementDecl.TYPE_ANY) {
			XMLElementDecl decl = new XMLElementDecl();
			for (int i = grammar.getFirstElementDeclIndex(); i >= 0; i = grammar.getNextElementDeclIndex(i)) {
				grammar.getElementDecl(i, decl);
				children.add(decl.name.rawname);
			}
		} else if (index >= 0 && grammar.getContentSpecAsString(index) != null) {
			// the model as written, e.g. "(title?,(topicref|keydef)*)"; null for EMPTY and (#PCDATA)
			for (String name : grammar.getContentSpecAsString(index).split("[\\s|,()?*+]+")) {
				if (name.length() > 0 && !name.equals("#PCDATA")) {
					children.add(name);
				}
			}
		}
		return new ArrayList<String>(children);
	}
}
