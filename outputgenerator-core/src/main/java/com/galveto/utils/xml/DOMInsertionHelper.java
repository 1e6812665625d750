package com.galveto.utils.xml;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Inserts new elements into a document at a place its DTD allows. With a {@link DTDHelper}, a new
 * child goes before the first existing child that the parent's content model names after it;
 * without one, after the last child of the same name, or at the end.
 */
public class DOMInsertionHelper {

	private final DTDHelper dtdHelper;

	/**
	 * A helper that places new children after their namesakes, or at the end.
	 */
	public DOMInsertionHelper() {
		this(null);
	}

	/**
	 * @param dtdHelper the DTD giving the order of the children.
	 */
	public DOMInsertionHelper(DTDHelper dtdHelper) {
		this.dtdHelper = dtdHelper;
	}

	/**
	 * Creates the elements of a simple path ("/map/topicgroup/keydef") that are missing. The first
	 * step must name the root element; each middle step reuses the first child of that name or
	 * creates it; the last step is always created.
	 * 
	 * @param document the document.
	 * @param xpath the path, element names only.
	 * @return the element created for the last step, or null when the root does not match.
	 */
	public Element insertElementWithXPath(Document document, String xpath) {
		String[] steps = xpath.substring(1).split("/");
		Element current = document.getDocumentElement();
		if (!current.getNodeName().equals(steps[0])) {
			return null;
		}
		for (int i = 1; i < steps.length; i++) {
			Element next = null;
			for (Node n = current.getFirstChild(); n != null && next == null && i < steps.length - 1; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(steps[i])) {
					next = (Element) n;
				}
			}
			if (next == null) {
				next = document.createElement(steps[i]);
				insertChild(current, next);
			}
			current = next;
		}
		return current;
	}

	/**
	 * Inserts an element as a child of a parent, at the place described for this class.
	 * 
	 * @param parent the parent element.
	 * @param child the new child, owned by the parent's document.
	 */
	public void insertChild(Element parent, Element child) {
		String name = child.getNodeName();
		Node before = null;
		if (dtdHelper != null) {
			List<String> order = dtdHelper.getPossibleChildrenList(parent.getNodeName());
			for (Node n = parent.getFirstChild(); n != null && before == null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && order.indexOf(n.getNodeName()) > order.indexOf(name)) {
					before = n;
				}
			}
		} else {
			for (Node n = parent.getLastChild(); n != null && before == null; n = n.getPreviousSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
					before = n.getNextSibling();
					if (before == null) {
						break;
					}
				}
			}
		}
		parent.insertBefore(child, before);
	}
}
