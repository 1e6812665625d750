/*
 * Feeds ExtractIndexTermTask a merged DITA document and checks the index term file it writes.
 * Terms are collected per enclosing topic and merged case-insensitively, keeping the first
 * spelling. They stay nested as in the source, are sorted, and carry a topicids list of the topics
 * that use them. Blank terms and terms outside any topic are dropped. The output must be UTF-8
 * even when the JVM default charset is not, and a missing mergefile must fail.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.xpath;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractIndexTermTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String term(String text) {
		return "<indexterm class='- topic/indexterm '>" + text + "</indexterm>";
	}

	private static String topic(String id, String body) {
		return "<topic id='" + id + "' class='- topic/topic '><title class='- topic/title '>T</title>" + body + "</topic>";
	}

	@Test
	public void mergesTermsOfAllTopicsCaseInsensitively() throws Exception {
		// t1 holds Printer/setup, alpha, a blank term and the nested topic t1a with Zebra; t2
		// holds printer/cleaning and Setup inside a paragraph, so terms deeper in a topic count
		// too.
		File merged = write(tmp.getRoot(), "merged.xml", "<dita-merge>" + topic("t1", term("Printer" + term("setup")) + term("alpha") + term(" ")
				+ topic("t1a", term("Zebra"))) + topic("t2", "<p class='- topic/p '>" + term("printer" + term("cleaning") + term("Setup"))
				+ "</p>") + "</dita-merge>");
		File out = new File(tmp.getRoot(), "indexterms.xml");
		ant(tmp.getRoot(), ExtractIndexTermTask.class, "<ExtractIndexTermTask indextermfile='" + out + "' mergefile='" + merged + "'/>");
		// the blank term is dropped, the nested topic gives its own id
		String t = "<indexterm class=\"- topic/indexterm \" topicids=\" ";
		// Printer and setup keep t1's spelling and list both topics; children are sorted as well
		// (cleaning before setup), and Zebra belongs to t1a only, not to its parent t1. Each
		// topicids value starts and ends with a space.
		assertEquals("<indexterms>" + t + "t1 \">alpha</indexterm>" + t + "t1 t2 \">Printer" + t + "t2 \">cleaning</indexterm>" + t
				+ "t1 t2 \">setup</indexterm></indexterm>" + t + "t1a \">Zebra</indexterm></indexterms>",
				new String(Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void escapesTermTextAndSkipsTermsOutsideTopics() throws Exception {
		File merged = write(tmp.getRoot(), "merged.xml", "<dita-merge><map class='- map/map '><topicmeta class='- map/topicmeta '>" + term("Map")
				+ "</topicmeta></map>" + topic("t1", term("Salt &amp; pepper" + term("a &lt; b"))) + "</dita-merge>");
		File out = new File(tmp.getRoot(), "indexterms.xml");
		ant(tmp.getRoot(), ExtractIndexTermTask.class, "<ExtractIndexTermTask indextermfile='" + out + "' mergefile='" + merged + "'/>");
		// the map's term has no topic and is left out
		assertEquals("2 Salt & pepper|a < b", xpath(out, "concat(count(//indexterm), ' ', /indexterms/indexterm/text(), '|', //indexterm/indexterm)"));
	}

	@Test
	public void writesUtf8WhateverTheDefaultCharset() throws Exception {
		File merged = write(tmp.getRoot(), "merged.xml", topic("t1", term("Caf\u00e9")));
		File out = new File(tmp.getRoot(), "indexterms.xml");
		File build = write(tmp.getRoot(), "build.xml", "<project default='t'><taskdef name='x' classname='" + ExtractIndexTermTask.class.getName()
				+ "'/><target name='t'><x indextermfile='" + out + "' mergefile='" + merged + "'/></target></project>");
		// Ant in a JVM whose default charset is not UTF-8
		Process ant = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1", "-cp",
				System.getProperty("java.class.path"), "org.apache.tools.ant.Main", "-q", "-f", build.getPath()).inheritIO().start();
		// Exit code 0 means the build succeeded before the output is read.
		assertEquals(0, ant.waitFor());
		assertEquals("Caf\u00e9", xpath(out, "/indexterms/indexterm"));
	}

	@Test
	public void failsWithoutMergefile() throws Exception {
		assertEquals("mergefile not set", failure(tmp.getRoot(), ExtractIndexTermTask.class, "<ExtractIndexTermTask indextermfile='x.xml'/>"));
	}
}
