/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Searches a docbase folder. The query forms understood are the ones the project sends:
 * <pre>
 * &lt;query&gt;
 *   &lt;andkey&gt; conditions, all true &lt;/andkey&gt;   &lt;or&gt; conditions or elems, one true &lt;/or&gt;
 *   &lt;property NAME="Collection|Name"&gt; elem or &lt;or&gt; of elems &lt;/property&gt;
 *   &lt;key NAME="index name"&gt; elem or &lt;or&gt; of elems &lt;/key&gt;
 *   &lt;elem&gt;text with &lt;anystr/&gt; (any text) and &lt;anychr/&gt; (one character)&lt;/elem&gt;
 *   &lt;sort&gt;&lt;criteria NAME="ModificationDate|ModificationTime" REVERSEORDER="True"/&gt;&lt;/sort&gt;
 * &lt;/query&gt;
 * </pre>
 * An elem matches a whole value, ignoring case; a key matches when one of the index values
 * matches. Without sort, results come in path order. The query's DTD is not loaded.
 */
public class IxiaSearchServices {

	private final IxiaDocBaseServices docbase;

	IxiaSearchServices(IxiaDocBaseServices docbase) {
		this.docbase = docbase;
	}

	/**
	 * @throws TextmlserverError when the query is not well-formed.
	 */
	public IxiaResultSpace SearchDocuments(String query) {
		Element root;
		try {
			root = IxiaDocBaseServices.parse(new InputSource(new StringReader(query))).getDocumentElement();
		} catch (Exception e) {
			throw new TextmlserverError("Invalid query: " + e.getMessage());
		}
		List<File> hits = new ArrayList<File>();
		synchronized (IxiaDocBaseServices.LOCK) {
			for (File file : docbase.documents(docbase.dir, new ArrayList<File>())) {
				try {
					if (matches(root, docbase.load(file, 0), null)) hits.add(file);
				} catch (Exception e) {
					// unreadable documents are not found
				}
			}
			for (Element sort : children(root, "sort")) {
				for (Element criteria : children(sort, "criteria")) {
					if (criteria.getAttribute("NAME").matches("(?i)Modification(Date|Time)")) {
						Comparator<File> byDate = Comparator.comparingLong(File::lastModified);
						Collections.sort(hits, "true".equalsIgnoreCase(criteria.getAttribute("REVERSEORDER")) ? byDate.reversed() : byDate);
					}
				}
			}
			String[] paths = new String[hits.size()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = docbase.collectionOf(hits.get(i).getParentFile()) + hits.get(i).getName();
			}
			return new IxiaResultSpace(docbase, paths);
		}
	}

	/**
	 * Whether a query element holds for the document; values are those of the enclosing property
	 * or key.
	 */
	private boolean matches(Element e, IxiaDocument doc, List<String> values) {
		String tag = e.getTagName();
		if (tag.equals("elem")) {
			Pattern pattern = pattern(e);
			for (String value : values) {
				if (pattern.matcher(value).matches()) return true;
			}
			return false;
		}
		if (tag.equals("property")) {
			String name = e.getAttribute("NAME");
			values = name.equalsIgnoreCase("Collection") ? Arrays.asList(doc.collection)
					: name.equalsIgnoreCase("Name") ? Arrays.asList(doc.name) : Collections.<String>emptyList();
		} else if (tag.equals("key")) {
			values = IxiaDocBaseServices.index(doc, e.getAttribute("NAME"));
		}
		boolean or = tag.equals("or");
		for (Element child : children(e, null)) {
			if (!child.getTagName().equals("sort") && matches(child, doc, values) == or) return or;
		}
		return !or;
	}

	private static Pattern pattern(Element elem) {
		StringBuilder re = new StringBuilder();
		for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE) re.append(Pattern.quote(n.getNodeValue()));
			else if (n.getNodeName().equals("anystr")) re.append(".*");
			else if (n.getNodeName().equals("anychr")) re.append(".");
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	/**
	 * Child elements, all or those with the given name.
	 */
	private static List<Element> children(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) list.add((Element) n);
		}
		return list;
	}
}
