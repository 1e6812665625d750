/*
 * Builds a tree of export nodes. Each node holds a title, id, type, audience, a DOM node and a map
 * document, plus lists of products, platforms and versions. A node whose list is empty inherits
 * that list from its nearest ancestor whose list is not empty. addChild sets both the child list
 * and the child's parent link, so the inheriting getters can walk up through parent. The list
 * getters hand back the owning node's list object itself, and the string getters join the values
 * with a space on each side.
 */
package com.galveto.outputgenerator.antTasks.export;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TreeBranch {
	
	public static final int INVISIBLEROOT = -1;
	public static final int DOCUMENT = 0;
	public static final int MAP = 1;
	
	/**
	 * An empty list here means "inherit from the parent"; the matching getters walk up the tree
	 * until they find a node with values.
	 */
	private List<String> products = new ArrayList<String>();  
	private List<String> platforms = new ArrayList<String>();
	private List<String> versions = new ArrayList<String>();

	private String title;
	private String id;
	private String type;
	/**
	 * Starts as "", and setAudience ignores null, so getAudience never returns null.
	 */
	private String audience = "";
	
	/* Tree node */
	private String name;
	private TreeBranch parent;
	/**
	 * Keeps children in insertion order; getChildren returns them in that order.
	 */
	private ArrayList<TreeBranch> children;
	private int objType;
	
	/* Dom representing this level of the tree in the metamap */
	private Node domNode;
	
	/* Dom for the subordinate ditamap */
	private Document mapDom;

	public Node getDomNode() {
		return domNode;
	}

	public void setDomNode(Node domNode) {
		this.domNode = domNode;
	}
	
	public TreeBranch(String name, int objType) {
		this.name = name;
        children = new ArrayList<TreeBranch>();
        this.objType = objType;
    }

    public void addChild(TreeBranch newChild) {
        children.add(newChild);
        newChild.setParent(this);
    }

    /**
     * The child's parent is set to null even when the child was not in this list, because
     * List.remove then just returns false.
     */
    public void removeChild(TreeBranch child) {
        children.remove(child);
        child.setParent(null);
    }

    /**
     * Builds a fresh array on each call, so changing the array leaves the tree's own list
     * untouched.
     */
    public TreeBranch[] getChildren() {
        return children.toArray(new TreeBranch[children.size()]);
    }

    public boolean hasChildren() {
        return (children.size() > 0);
    }

    public int childCount() {
        return children.size();
    }

    public String getName(){
        return name;
    }

    public void setParent(TreeBranch parent) {
        this.parent = parent;
    }
    
    public TreeBranch getParent(){
        return parent;
    }
    
    public String toString(){
        return getName();
    }

	public int getObjType() {
		return objType;
	}
	
	/**
	 * Walks up until some node has platforms. For example, platforms [win, mac] give " win mac ",
	 * and a child with no platforms returns the same string. When no node up to the root has any,
	 * the result is "".
	 */
	public String getPlatformsString() {
		String result;
		if (platforms.size() == 0) {
			if (parent != null) {
				return parent.getPlatformsString();
			} else {
				return "";
			}
		} else {
			result = " ";
			for (String value: platforms) {
				result = result + value + " ";
			}
		}
		return result;
	}
	
	/**
	 * Returns the list of whichever node owns the values, not a copy. Adding to the result
	 * therefore changes that ancestor, while addPlatform on this node ends inheritance only for
	 * this node.
	 */
	public List<String> getPlatforms() {
		if (platforms.size() == 0) {
			if (parent != null) {
				return parent.getPlatforms();
			}
		}
		return platforms;
	}
	
	public void addPlatform(String platform) {
		this.platforms.add(platform);
	}
	
	/**
	 * Same walk up the tree and the same " a b " format as getPlatformsString, applied to
	 * products.
	 */
	public String getProductsString() {
		String result;
		if (products.size() == 0) {
			if (parent != null) {
				return parent.getProductsString();
			} else {
				return "";
			}
		} else {
			result = " ";
			for (String value: products) {
				result = result + value + " ";
			}
		}
		return result;
	}
	
	/**
	 * Like getPlatforms, this may return an ancestor's own list.
	 */
	public List<String> getProducts() {
		if (products.size() == 0) {
			if (parent != null) {
				return parent.getProducts();
			}
		}
		return products;
	}
	
	public void addProduct(String product) {
		this.products.add(product);
	}
	
	/**
	 * Same walk up the tree and the same " a b " format as getPlatformsString, applied to
	 * versions.
	 */
	public String getVersionsString() {
		String result;
		if (versions.size() == 0) {
			if (parent != null) {
				return parent.getVersionsString();
			} else {
				return "";
			}
		} else {
			result = " ";
			for (String value: versions) {
				result = result + value + " ";
			}
		}
		return result;
	}
	
	public List<String> getVersions() {
		if (versions.size() == 0) {
			if (parent != null) {
				return parent.getVersions();
			}
		}
		return versions;
	}
	
	public void addVersion(String version) {
		this.versions.add(version);
	}
	
	public Document getMapDom() {
		return mapDom;
	}

	public void setMapDom(Document mapDom) {
		this.mapDom = mapDom;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAudience() {
		return audience;
	}

	/**
	 * Trims surrounding whitespace; null keeps the previous value.
	 */
	public void setAudience(String audience) {
		if (audience != null) {
			this.audience = audience.trim();
		}
	}
	

}
