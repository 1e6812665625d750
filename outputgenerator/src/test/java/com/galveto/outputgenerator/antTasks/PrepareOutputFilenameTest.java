/*
 * Runs PrepareOutputFilename on a generated map or bookmap and reads back the file name it stores
 * in an Ant property, by echoing that property into out.txt. The name is built from the title with
 * separators turned into underscores, optionally followed by the document id and language, then
 * the extension.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrepareOutputFilenameTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The build body running the task on a document of the given text, then writing the property to out.txt. */
	private String task(String xml, String attributes) throws Exception {
		return "<PrepareOutputFilename document='" + write(tmp.getRoot(), "doc.ditamap", xml) + "' property='out' " + attributes
				+ "/><echo file='" + tmp.getRoot() + "/out.txt' message='${out}'/>";
	}

	private String name(String xml, String attributes) throws Exception {
		ant(tmp.getRoot(), PrepareOutputFilename.class, task(xml, attributes));
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath()), "UTF-8");
	}

	@Test
	public void namesFromBookmapTitleOrMapTitleAttribute() throws Exception {
		// In "User Guide: Setup" the space, the colon and the next space each become an
		// underscore; keepid adds ".b1", and the language "_en-us" stays when keeplanguage is not
		// given.
		assertEquals("User_Guide__Setup.b1_en-us.pdf", name("<!DOCTYPE bookmap PUBLIC '-//OASIS//DTD DITA BookMap//EN' 'bookmap.dtd'>"
				+ "<bookmap id='b1' xml:lang='en-us'><booktitle><mainbooktitle>User Guide: Setup</mainbooktitle></booktitle></bookmap>",
				"extension='.pdf' keepid='true'"));
		// A plain map uses its title attribute; keeplanguage='false' drops "de-de", and without
		// keepid the id m7 is left out.
		assertEquals("Quick_Start.zip", name(ResolveKeyrefsTest.MAP + "<map id='m7' title='Quick Start' xml:lang='de-de'>"
				+ "<topicref href='c.dita'/></map>", "extension='.zip' keeplanguage='false'"));
	}

	@Test
	public void failsWithoutPropertyOrOnInvalidDocument() throws Exception {
		// The property check fails before the nonexistent x.ditamap is ever read.
		assertEquals("property not set", failure(tmp.getRoot(), PrepareOutputFilename.class,
				"<PrepareOutputFilename document='x.ditamap' extension='.pdf'/>"));
		// documents are validated against their DTD
		String message = failure(tmp.getRoot(), PrepareOutputFilename.class, task("<map><topicref/></map>", "extension='.pdf'"));
		assertTrue(message, message.startsWith("Invalid XML file, a non xml / text file is present on the hard disk.\n"));
	}
}
