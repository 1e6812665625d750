package com.galveto.utils.xml.sax;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects the values of a few simple paths while a document is parsed. A path
 * is the list of element names from the root, e.g. "/documentdata/index/list/elem" (the text of
 * each such element), optionally ended by an attribute, e.g. "/documentdata/@collection".
 */
public class GenericSaxHandler extends DefaultHandler {

	private final Collection<String> required;

	private final Map<String, List<String>> values = new HashMap<String, List<String>>();

	private final StringBuilder path = new StringBuilder();

	private final StringBuilder text = new StringBuilder();

	/**
	 * @param required the paths whose values are collected.
	 */
	public GenericSaxHandler(Collection<String> required) {
		this.required = required;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		path.append('/').append(qName);
		text.setLength(0);
		for (int i = 0; i < attributes.getLength(); i++) {
			add(path + "/@" + attributes.getQName(i), attributes.getValue(i));
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		add(path.toString(), text.toString());
		text.setLength(0);
		path.setLength(path.lastIndexOf("/"));
	}

	private void add(String key, String value) {
		if (required.contains(key)) {
			values.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
		}
	}

	/**
	 * @param path one of the required paths.
	 * @return the values found for the path, in document order, or null when none was found.
	 */
	public Collection<String> selectNodeCollection(String path) {
		return values.get(path);
	}

	/**
	 * @param path one of the required paths.
	 * @return the first value found for the path, or null when none was found.
	 */
	public String selectSingleNode(String path) {
		List<String> list = values.get(path);
		return list == null ? null : list.get(0);
	}
}
