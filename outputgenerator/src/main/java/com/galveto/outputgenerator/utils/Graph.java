/*
 * Directed graph of DOMVertex objects with a route search limited to short paths. addVertex and
 * addEdge build it, adding missing endpoints along the way and counting each distinct edge once.
 * findvertices selects target vertices by name or attribute, and getRoutes runs a depth-first
 * search from a start to one target, collecting Route objects in the routes field. A Route keeps
 * its own copy of the vertex sequence and renders it as a path, an XPath string or a nested XML
 * fragment.
 */
package com.galveto.outputgenerator.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Graph {

    private ST<DOMVertex, SET<DOMVertex>> st;
    /**
     * Number of distinct edges, counted by addEdge, through which mergeGraph adds too.
     */
    private int E;
    /**
     * Routes found by the last getRoutes call; each call starts a new list.
     */
    private List<Route> routes = new ArrayList<>();

    /**
     * Create empty graph.
     */
    public Graph() {
        st = new ST<>();
    }

    /**
     * Number of vertices.
     */
    public int getNumberVertices() {
        return st.size();
    }

    /**
     * Number of edges.
     */
    public int getNumberEdges() {
        return E;
    }

    /**
     * Degree of vertex v.
     * Throws a RuntimeException if v is not a vertex of this graph.
     */
    public int degree(DOMVertex v) {
        if (!st.contains(v)) {
            throw new RuntimeException(v + " is not a vertex");
        }
        return st.get(v).size();
    }

    /**
     * Add edge v-w to this graph.
     */
    public void addEdge(DOMVertex v, DOMVertex w) {
        // The check runs before the vertices are added, and hasEdge is false for an unknown v, so
        // a new edge is counted. Only w is recorded under v, so edges run one way.
        if (!hasEdge(v, w)) {
            this.E++;
        }

        if (!hasVertex(v)) {
            addVertex(v);
        }

        if (!hasVertex(w)) {
            addVertex(w);
        }

        st.get(v).add(w);

    }

    public void addVertex(DOMVertex v) {
        if (!hasVertex(v)) {
            st.put(v, new SET<DOMVertex>());
        }
    }

    /**
     * Return all vertices of this graph.
     */
    public Iterable<DOMVertex> vertices() {
        return st;
    }

    /**
     * An unknown vertex yields an empty set, so a search starting from a vertex outside the graph
     * finds no routes.
     */
    public Iterable<DOMVertex> adjacentTo(DOMVertex v) {

        if (!hasVertex(v)) {
            return new SET<>();
        }
        return st.get(v);
    }

    public boolean hasVertex(DOMVertex v) {
        return st.contains(v);
    }

    public boolean hasEdge(DOMVertex v, DOMVertex w) {
        if (!hasVertex(v)) {
            return false;
        }
        return (st.get(v).contains(w));
    }

    /**
     * Edges are added through addEdge, so their targets become vertices here too. A new vertex
     * with no outgoing edges in graph is not added.
     */
    public void mergeGraph(Graph graph) {
        for (DOMVertex vertex : graph.st.keys()) {
            if (this.hasVertex(vertex)) {
                for (DOMVertex adjacentVertex : graph.st.get(vertex)) {
                    this.addEdge(vertex, adjacentVertex);
                }
            } else {
                for (DOMVertex adjacentVertex : graph.st.get(vertex)) {
                    this.addEdge(vertex, adjacentVertex);
                }
            }
        }
    }

    /**
     * String representation.
     */
    @Override
    public String toString() {
        String s = "";
        // Each vertex gives one line of the form "v: w1 w2 ", listing the vertices its edges point
        // to.
        for (DOMVertex v : st) {
            s += v + ": ";
            for (DOMVertex w : st.get(v)) {
                s += w + " ";
            }
            s += "\n";
        }
        return s;
    }

    public Set<DOMVertex> findverticesWithAttribute(String attributeName) {
        return this.findvertices(null, attributeName);
    }

    /**
     * A null argument means no filter on that property. findvertices("a", null) returns every
     * vertex named a, and findvertices(null, "href") returns every vertex whose attributes include
     * href. Passing both as null throws.
     */
    public Set<DOMVertex> findvertices(String nodeName, String attributeName) {
        if (nodeName == null && attributeName == null) {
            throw new IllegalArgumentException("Node and Attribute name can not be null at same time");
        }
        Set<DOMVertex> elementsWithAttribute = new HashSet<>();
        for (DOMVertex vertex : st.keys()) {
            if ((nodeName != null && !vertex.getName().equals(nodeName)) || (attributeName != null && !vertex.getAttributes().contains(attributeName))) {
                continue;
            }
            elementsWithAttribute.add(vertex);
        }
        return elementsWithAttribute;
    }


    /**
     * The first loop records at most one route per call: when END is a neighbour of the last
     * visited vertex, the path plus END is copied into a Route, and END is removed again. The
     * second loop descends only while visited holds one vertex. From START the search therefore
     * reaches END directly or through one intermediate vertex, giving routes of two or three
     * vertices. END itself is never expanded.
     */
    private void dfs(LinkedList<DOMVertex> visited, DOMVertex END) {

        Iterable<DOMVertex> nodes = adjacentTo(visited.getLast());
        for (DOMVertex node : nodes) {
            if (!visited.contains(node)) {
                if (node.equals(END)) {
                    visited.add(node);
                    Route simplePath = new Route(visited.getFirst(), visited.getLast(), visited);
                    routes.add(simplePath);
                    visited.removeLast();
                    break;
                }
            }

        }


        for (DOMVertex node : nodes) {
            if (!visited.contains(node) && !node.equals(END) && visited.size() < 2) {     // to avoid of circular links between Vertices.

                visited.addLast(node);          // Add visited vertices to list
                dfs(visited, END);            // dfs the neighbour.
                visited.removeLast();
            }
        }

    }

    /**
     * Replaces the routes field instead of clearing it, so a list returned earlier is left
     * unchanged by later searches.
     */
    public List<Route> getRoutes(DOMVertex START, DOMVertex END) {

        if (START == null) {
            throw new IllegalArgumentException("Starting vertex can not be null");
        }
        if (END == null) {
            throw new IllegalArgumentException("Destination vertex can not be null");
        }
        routes = new ArrayList<>();
        LinkedList<DOMVertex> visited = new LinkedList<>();
        visited.add(START);
        dfs(visited, END);
        return routes;
    }

    public static class Route implements Comparable<Route> {
        private DOMVertex startingVertex;
        private DOMVertex destinationVertex;
        private LinkedList<DOMVertex> direction = new LinkedList<>();

        /**
         * The path is copied, which matters because dfs removes the last vertex from its own list
         * right after building a Route.
         */
        public Route(DOMVertex startingVertex, DOMVertex destinationVertex, LinkedList<DOMVertex> path) {
            if (startingVertex == null) {
                throw new IllegalArgumentException("Starting vertex can not be null.");
            }
            if (destinationVertex == null) {
                throw new IllegalArgumentException("Destination vertex can not be null.");
            }
            if (path == null || path.isEmpty()) {
                throw new IllegalArgumentException("Route direction can not be null.");
            }
            this.startingVertex = startingVertex;
            this.destinationVertex = destinationVertex;
            this.direction.addAll(path);
        }

        /**
         * Drops the starting vertex and, when more than two vertices remain, the last one too: [a,
         * b, c] gives [b, c], and [a, b, c, d] also gives [b, c].
         */
        public LinkedList<DOMVertex> getPath() {
            LinkedList<DOMVertex> simplePath = new LinkedList<>();
            simplePath.addAll(this.direction);
            simplePath.removeFirst();
            if (simplePath.size() > 2) {
                simplePath.removeLast();
            }
            return simplePath;
        }

        public List<DOMVertex> getFullPath() {
            LinkedList<DOMVertex> simplePath = new LinkedList<>();
            simplePath.addAll(this.direction);
            return simplePath;
        }

        /**
         * Joins vertex names, each with a leading slash, so [a, b, c] gives /a/b/c.
         */
        public String getXPath() {
            LinkedList<DOMVertex> simplePath = new LinkedList<>();
            simplePath.addAll(this.direction);
            StringBuffer path = new StringBuffer();
            while (!simplePath.isEmpty()) {
                path.append("/");
                path.append(simplePath.getFirst().getName());
                simplePath.removeFirst();
            }
            return path.toString();
        }

        public DOMVertex getStartingVertex() {
            return startingVertex;
        }

        public DOMVertex getDestinationVertex() {
            return destinationVertex;
        }

        /**
         * Empties the given list while building. The last vertex becomes a self-closing element
         * carrying the href and status attributes, and each earlier vertex wraps it in open and
         * close tags, so [a, b] gives <a><b .../></a>. An empty list throws from getLast.
         */
        public static String buildXMLSegment(LinkedList<DOMVertex> route, String hrefValue) {

            StringBuffer xmlSegment = new StringBuffer();
            xmlSegment.append("<" + route.getLast().getName() + " href='" + hrefValue + "' rev ='deltaxml-delete' status='deleted'/>");

            route.removeLast();
            while (!route.isEmpty()) {
                String elementName = route.getLast().getName();
                xmlSegment.insert(0,"<" + elementName + ">");
                xmlSegment.insert(xmlSegment.length(), "</" + elementName + ">");
                route.removeLast();
            }
            return xmlSegment.toString();
        }

        public int getRoutSize() {
            return this.direction.size();
        }

        /**
         * Orders routes by vertex count, so sorting puts the shortest routes first; routes of
         * equal length compare as equal.
         */
        @Override
        public int compareTo(Route o) {
            return Integer.compare(this.getRoutSize(), o.getRoutSize());
        }

        @Override
        public String toString() {
            return "[StartingVertex='" + startingVertex + "' + path='" + direction + "']";
        }
    }
}
