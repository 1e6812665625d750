/*
 * Checks CreateOtBuildFile and UpdateOtBuildFile on an Ant build file holding an ant element with
 * property children. Create copies the template, fills each template property from the param of
 * the same name and appends params the template lacks. Update then changes, removes or adds
 * properties in the created file. Both fail with fixed messages on a template property without a
 * param or a build file without an ant element.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.xpath;
import static org.junit.Assert.assertEquals;

import com.galveto.outputgenerator.antTasks.ot.CreateOtBuildFile;
import com.galveto.outputgenerator.antTasks.ot.UpdateOtBuildFile;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CreateOtBuildFile and UpdateOtBuildFile. */
public class OtBuildFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String param(String name, String value) {
		return "<param name='" + name + "' value='" + value + "'/>";
	}

	private String create(File build, String params) throws Exception {
		// The template's ant element has args.input as a location property and transtype as a
		// value property.
		File template = write(tmp.getRoot(), "template.xml", "<project><target name='t'><ant antfile='x.xml'>"
				+ "<property name='args.input' location='in.ditamap'/><property name='transtype' value='xhtml'/></ant></target></project>");
		return "<CreateOtBuildFile template='" + template + "' buildfile='" + build + "'>" + params + "</CreateOtBuildFile>";
	}

	@Test
	public void createsFromTemplateThenUpdates() throws Exception {
		File build = new File(tmp.getRoot(), "ot.xml");
		ant(tmp.getRoot(), CreateOtBuildFile.class, create(build, param("args.input", "/in/g.ditamap") + param("transtype", "pdf")
				+ param("args.css", "c.css")));
		// Reads the property count, args.input's location, transtype's value and the third
		// property as name=value.
		String properties = "concat(count(//property), ' ', //property[1]/@location, ' ', //property[2]/@value, ' ', //property[3]/@name,"
				+ " '=', //property[3]/@value)";
		// args.css is not in the template, so it is appended as the third property.
		assertEquals("3 /in/g.ditamap pdf args.css=c.css", xpath(build, properties));
		// an empty param removes its property
		ant(tmp.getRoot(), UpdateOtBuildFile.class, "<UpdateOtBuildFile buildfile='" + build + "'>" + param("transtype", "html5")
				+ param("args.css", "") + param("args.draft", "yes") + "</UpdateOtBuildFile>");
		// Removing args.css and adding args.draft keeps the count at 3, with args.draft now third.
		assertEquals("3 /in/g.ditamap html5 args.draft=yes", xpath(build, properties));
	}

	@Test
	public void failsOnTemplatePropertyWithoutParamOrBuildFileWithoutAnt() throws Exception {
		assertEquals("Property \"args.input must be specified",
				failure(tmp.getRoot(), CreateOtBuildFile.class, create(new File(tmp.getRoot(), "ot.xml"), param("transtype", "pdf"))));
		File build = write(tmp.getRoot(), "noant.xml", "<project/>");
		assertEquals("Build must contain an element <ant>",
				failure(tmp.getRoot(), UpdateOtBuildFile.class, "<UpdateOtBuildFile buildfile='" + build + "'/>"));
	}
}
