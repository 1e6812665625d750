/*
 * Runs AddKeydefsTask through a generated Ant build and checks the root map afterwards with XPath.
 * It reuses the ant helper of AddPDFMetadataTaskTest and the write, xpath and failure helpers and
 * the MAP/TOPIC prologs of ResolveKeyrefsTest. The cases cover three things: keydefs copied into
 * the root map for the keys that maps and topics use, hrefs rebased when the key map sits in
 * another folder, and the error when outgen.ot.dir is missing.
 */
package com.galveto.outputgenerator.antTasks;

import static com.galveto.outputgenerator.antTasks.AddPDFMetadataTaskTest.ant;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.MAP;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.TOPIC;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.failure;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.write;
import static com.galveto.outputgenerator.antTasks.ResolveKeyrefsTest.xpath;
import static org.junit.Assert.assertEquals;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddKeydefsTaskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void insertsKeydefsOfUsedKeysWhereTheDtdAllows() throws Exception {
		File dir = tmp.getRoot();
		// The bookmap includes keys.ditamap as a chapter and uses k1 itself. k2 and logo are used
		// only from inside t1.dita, k1 again from t2.dita through conkeyref, and unused is
		// referenced nowhere.
		File root = write(dir, "maps/root.ditamap", "<!DOCTYPE bookmap PUBLIC '-//OASIS//DTD DITA BookMap//EN' 'bookmap.dtd'><bookmap>"
				+ "<booktitle><mainbooktitle>R</mainbooktitle></booktitle><chapter href='keys.ditamap' format='ditamap'/>"
				+ "<chapter keyref='k1'/><reltable><relrow><relcell/></relrow></reltable></bookmap>");
		write(dir, "maps/keys.ditamap", MAP + "<map><keydef keys='k1' href='../topics/t1.dita'/><keydef keys='k2' href='../topics/t2.dita'/>"
				+ "<keydef keys='logo' href='../images/logo.image'/><keydef keys='unused' href='../topics/t3.dita'/></map>");
		write(dir, "topics/t1.dita", TOPIC + "<topic id='t1'><title>1</title><body><p><xref keyref='k2'/><image keyref='logo'/></p></body></topic>");
		write(dir, "topics/t2.dita", TOPIC + "<topic id='t2'><title>2</title><body><p conkeyref='k1/x'/></body></topic>");
		ant(dir, AddKeydefsTask.class, "<property name='outgen.ot.dir' value='/usr/share/dita-ot'/><AddKeydefsTask file='" + root
				+ "'><keydefparent name='backmatter'/></AddKeydefsTask>");
		// still valid: the keydefs of the three used keys are in a new backmatter, before the reltable
		new DocumentBuilderFactory().parseFile(root.getPath());
		// The count is 3 because k1, k2 and logo are used and unused is not. The logo keydef must
		// carry format image, and the element right after backmatter must be reltable.
		assertEquals("3 ../topics/t1.dita image reltable", xpath(root, "concat(count(/bookmap/backmatter/keydef[@xtrc='galveto.drm.remove']),"
				+ " ' ', //keydef[@keys='k1']/@href, ' ', //keydef[@keys='logo']/@format, ' ', name(/bookmap/backmatter/following-sibling::*))"));
	}

	@Test
	public void keydefHrefsOfASubmapInAnotherFolderAreRebasedToTheRootMapAndFollowed() throws Exception {
		File dir = tmp.getRoot();
		// The key map lives in maps/sub while the root map is in maps, so each copied href loses
		// one ../: ../../topics/t1.dita becomes ../topics/t1.dita.
		File root = write(dir, "maps/root.ditamap", MAP + "<map><topicref href='sub/keys.ditamap' format='ditamap'/><topicref keyref='k1'/></map>");
		write(dir, "maps/sub/keys.ditamap", MAP + "<map><keydef keys='k1' href='../../topics/t1.dita'/><keydef keys='k2' href='../../topics/t2.dita#t2'/>"
				+ "<keydef keys='k3' href='../../topics/t3.dita'/></map>");
		write(dir, "topics/t1.dita", TOPIC + "<topic id='t1'><title>1</title><body><p><xref keyref='k2'/></p></body></topic>");
		// reached through a key whose href has a fragment
		write(dir, "topics/t2.dita", TOPIC + "<topic id='t2'><title>2</title><body><p><xref keyref='k3'/></p></body></topic>");
		ant(dir, AddKeydefsTask.class, "<property name='outgen.ot.dir' value='/usr/share/dita-ot'/><AddKeydefsTask file='" + root + "'/>");
		// k3 is used only in t2.dita, which is reached only through k2's href with its #t2
		// fragment. So k3 appearing shows that such a topic is still followed, and the fragment is
		// kept in the copied href.
		assertEquals("../topics/t1.dita ../topics/t2.dita#t2 ../topics/t3.dita", xpath(root, "concat(//keydef[@keys='k1']/@href, ' ',"
				+ " //keydef[@keys='k2']/@href, ' ', //keydef[@keys='k3']/@href)"));
	}

	@Test
	public void failsWithoutOtDir() throws Exception {
		// x.ditamap does not exist, so getting this message shows that the property is checked
		// first.
		assertEquals("outgen.ot.dir not set, cannot get xml catalog file.",
				failure(tmp.getRoot(), AddKeydefsTask.class, "<AddKeydefsTask file='x.ditamap'/>"));
	}
}
