/*
 * Builds a Graph of element vertices from a DTD, starting at a given element and following each
 * element's possible children. It then searches that graph for routes from a root element to
 * elements carrying a given name or attribute. The constructor does the whole build, so the query
 * methods always work on a complete graph. Each vertex carries its element's attribute list from
 * DTDHelper.
 */
package com.galveto.outputgenerator.utils;

import com.galveto.utils.xml.DTDHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DTDGraphBuilder {
    private DTDHelper dtdHelper;
    private Graph newGraph = new Graph();

    public DTDHelper getDtdHelper() {
        return dtdHelper;
    }

    public DTDGraphBuilder(DTDHelper dtdHelper, String graphStartingPoint) {

        if (dtdHelper == null) {
            throw new IllegalArgumentException("DtdHelper can not be null");
        }
        if (graphStartingPoint == null) {
            throw new IllegalArgumentException("Graph starting point can not be null");
        }

        this.dtdHelper = dtdHelper;
        LinkedList<String> visited = new LinkedList<>();
        visited.add(graphStartingPoint);

        buildAGraph(visited);
    }

    /**
     * Recursive descent: visited holds every element name seen so far and is never trimmed, and
     * its last entry is the element to expand. A child seen for the first time is added with an
     * edge and expanded. A child seen before only gets an edge, and none is added when the child
     * vertex equals the parent vertex. Children whose name contains #PCDATA or * are ignored.
     */
    private void buildAGraph(LinkedList<String> visited) {
        String element = visited.getLast();
        Set<String> parentAttributeList = this.dtdHelper.getAttributeList(element);
        DOMVertex parentVertex = new DOMVertex(element, parentAttributeList);
        if (!newGraph.hasVertex(parentVertex)) {
            newGraph.addVertex(parentVertex);
        }

        List<String> children = this.dtdHelper.getPossibleChildrenList(element);

        for (String child : children) {
            if (child.contains("#PCDATA") || child.contains("*")) {
                continue;
            }
            Set<String> childAttributeList = this.dtdHelper.getAttributeList(child);
            DOMVertex childVertex = new DOMVertex(child, childAttributeList);
            if (!visited.contains(child)) {
                visited.add(child);
                newGraph.addVertex(childVertex);
                newGraph.addEdge(parentVertex, childVertex);
                buildAGraph(visited);
            } else if (!parentVertex.equals(childVertex)) {
                    newGraph.addEdge(parentVertex, childVertex);
            }
        }

    }

    public List<Graph.Route> pathFinder(String startingPoint, String attribute) {
        return pathFinder(startingPoint, null, attribute);
    }

    /**
     * A null nodeName matches any name. Routes to every matching vertex are gathered, then sorted
     * by vertex count, shortest first. The root vertex is built with an empty attribute set and is
     * matched by DOMVertex equality.
     */
    public List<Graph.Route> pathFinder(String startingPoint, String nodeName, String attribute) {
        DOMVertex rootElementVertex = new DOMVertex(startingPoint, new HashSet<String>());
        Set<DOMVertex> hrefElements = this.newGraph.findvertices(nodeName, attribute);
        Set<Graph.Route> routes = new HashSet<>();
        for (DOMVertex hrefElement : hrefElements) {
            routes.addAll(this.newGraph.getRoutes(rootElementVertex, hrefElement));
        }
        List<Graph.Route> list = new ArrayList<>(routes);
        Collections.sort(list);
        return list;
    }

    /**
     * Drops every route whose getPath, which leaves out the starting vertex, contains a vertex
     * equal to one built from vertexToAvoid.
     */
    public List<Graph.Route> pathFinderNoPassingThrough(String rootElement, String attribute, String vertexToAvoid) {
        List<Graph.Route> possibleStructures = this.pathFinder(rootElement, attribute);
        List<Graph.Route> resultRoutes = new ArrayList<>(possibleStructures);
        for (Graph.Route possibleStructure : possibleStructures) {
            DOMVertex vertex = new DOMVertex(vertexToAvoid, null);
            if (possibleStructure.getPath().contains(vertex)) {
                resultRoutes.remove(possibleStructure);
            }
        }
        Collections.sort(resultRoutes);
        return resultRoutes;
    }
}
