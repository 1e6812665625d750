/*
 * Builds a tree of index entries from DOM nodes and writes it back out as XML. Each node's trimmed
 * text becomes the key, its topic ids come from a shared map keyed by lowercase text, and its
 * class attribute is read. Child indexterm, index-see and index-see-also nodes become sorted
 * subterms, built the same way. addSubterms merges in more subterms and asXML serializes the whole
 * tree.
 */
package com.galveto.outputgenerator.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.xerces.util.DOMUtil;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IndexTerm implements Comparable {
	private String elementName = null;
	private String _class = null;
	private String key = null;
	private Set<String> topicIds = new HashSet<String>();
	private List<IndexTerm> subTerms = null;

	public IndexTerm(HashMap<String, Set<String>> topicIds, Node term) {
		this.elementName = term.getNodeName();
		this.key = DOMUtil.getChildText(term).trim();

		// todo: what if this is NULL!!!!! Why are there any keys without topicIds? use case?
	    this.topicIds = topicIds.get(key.toLowerCase());

		NamedNodeMap attributes = term.getAttributes();
		// Every term node must carry a class attribute, or this throws.
		this._class = attributes.getNamedItem("class").getNodeValue();

		this.subTerms = getSubterms(topicIds, term);
		Collections.sort(subTerms);
	}

	/**
	 * Check if this term already contains sub terms with the same key. If not, add them.
	 *
	 * There could be duplicates in keys in parent and child entries in map files
	 * @param st the sub terms to add
	 */
	public void addSubterms(List<IndexTerm> st)
	{
		List<IndexTerm> toadd = new ArrayList<IndexTerm>();
		for (int i=0; i<st.size(); i++)
		{
			boolean found = false;
			for (int j=0;j<subTerms.size();j++)
			{
				// Matching ignores case, so an existing "Java" blocks an incoming "java". Entries
				// in st are checked only against subTerms, never against each other, so duplicates
				// within st are all added.
				if(subTerms.get(j).getKey().compareToIgnoreCase(st.get(i).getKey()) == 0){
					found = true;
				}
				if(found){
					break;
				}
			}
			if(!found){
				toadd.add(st.get(i));
			}
		}

		subTerms.addAll(toadd);
		Collections.sort(subTerms);
	}

	private List<IndexTerm> getSubterms(HashMap<String, Set<String>> ids, Node term) {
		List<IndexTerm> subs = new ArrayList<IndexTerm>();
		try {
			// Selects only direct children with these names, in document order. Each child
			// recursively builds its own subterms.
			NodeList subterms = XPathAPI.selectNodeList(term, "indexterm | index-see | index-see-also");
			for (int i = 0; i < subterms.getLength(); i++) {
				subs.add(new IndexTerm(ids, subterms.item(i)));
			}
		} catch (TransformerException e) {
			// selectNodeList fails before the loop runs, so an empty list is returned.
			e.printStackTrace();
		}
		return subs;
	}

	public String getKey() {
		return key;
	}

	public String get_class() {
		return _class;
	}

	public void addTopicId(String topicId) {
		topicIds.add(topicId);
	}

	public Set getTopicIds() {
		return topicIds;
	}

	public List<IndexTerm> getSubTerms() {
		return subTerms;
	}

	@Override
	public int compareTo(Object o) {
		if (o instanceof IndexTerm)
			return this.key.compareTo(((IndexTerm) o).getKey());
		return -1;
	}

	/**
	 * Retrieve the XML representation of this entry
	 * @return xml String
	 */
	public String asXML(){
	    // The attribute value starts with a space and each id is followed by one, so ids a and b
	    // give " a b " in set order.
	    StringBuffer sb = new StringBuffer("<" + elementName + " class=\"" + _class + "\" topicids=\" ");

		String id;
		if (topicIds != null){
		for (Iterator it = topicIds.iterator() ; it.hasNext(); ){
				id = (String)it.next();
			sb.append(id);
			sb.append(" ");
		}
		}

		sb.append("\">");
	    // Only & and < are escaped in the text.
	    sb.append(key.replace("&", "&amp;").replace("<", "&lt;"));

		// sub terms
		if (subTerms != null){
		for (Iterator it = subTerms.iterator(); it.hasNext(); ){
			IndexTerm indexTerm = (IndexTerm)it.next();
			sb.append(indexTerm.asXML());
		}
		}


	    sb.append("</" + elementName + ">");

	    return sb.toString();

	}


	@Override
	public String toString() {
		return "IndexTerm{" +
				"_class='" + _class + '\'' +
				", key='" + key + '\'' +
				", topicIds=" + topicIds +
				", subTerms=" + subTerms +
				'}';
	}

}
