/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A docbase kept in a folder: docbase X is &lt;root&gt;/X, root being the system property
 * {@value #ROOT_PROPERTY} (e.g. -Dtextml.root=/data/docbases).
 * <p>
 * Layout. Every folder is a collection ("/content/authoring/" is &lt;root&gt;/X/content/authoring),
 * every file a document holding its current content. Per collection, a hidden folder
 * {@value #SIDECAR} may hold, for a document named D, these optional files:
 * <pre>
 *   .textml/D.mimetype          mime type (one line). Missing: text/xml for .xml .dita .ditamap
 *                               .ditaval, else guessed from the extension, else
 *                               application/octet-stream
 *   .textml/D.indexedcontent    indexed content, XML text (UTF-8, or UTF-16 with BOM). Missing: ""
 *   .textml/D.customproperties  custom properties, XML text, e.g.
 *                               &lt;customproperties&gt;&lt;status&gt;Localization:done&lt;/status&gt;&lt;/customproperties&gt;.
 *                               Missing: ""
 *   .textml/D.version           current version number. Missing: 1 + the highest N below, else 1
 *   .textml/D;N                 content of earlier version N, read as "/collection/D;N"
 * </pre>
 * A user can thus drop documents into the folders by hand. Collection and document names match
 * ignoring case; documents keep the names they have on disk. Indexes are computed from the XML
 * content at each request (see {@link #index}); non-XML content has no index values.
 * {@link IxiaDocumentServices#SetDocuments} keeps the replaced content as version N and raises
 * D.version. All access is serialised on one lock.
 */
public class IxiaDocBaseServices {

	public static final String ROOT_PROPERTY = "textml.root";
	static final String SIDECAR = ".textml";
	static final Object LOCK = new Object();

	final File dir;

	IxiaDocBaseServices(File dir) {
		this.dir = dir;
	}

	public IxiaDocumentServices DocumentServices() {
		return new IxiaDocumentServices(this);
	}

	public IxiaSearchServices SearchServices() {
		return new IxiaSearchServices(this);
	}

	public IxiaCollectionServices CollectionServices() {
		return new IxiaCollectionServices(this);
	}

	/**
	 * Absolute path with "." and ".." resolved; a folder path keeps its trailing "/".
	 */
	static String normalize(String path) {
		LinkedList<String> parts = new LinkedList<String>();
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				if (!parts.isEmpty()) parts.removeLast();
			} else if (part.length() > 0 && !part.equals(".")) {
				parts.add(part);
			}
		}
		String joined = "/" + String.join("/", parts);
		return !parts.isEmpty() && path.matches("(.*/)?\\.{0,2}") ? joined + "/" : joined;
	}

	/**
	 * The entry of folder with this name, matched ignoring case, or null.
	 */
	static File child(File folder, String name) {
		if (new File(folder, name).exists()) return new File(folder, name);
		String[] names = folder.list();
		if (names != null) {
			for (String n : names) {
				if (n.equalsIgnoreCase(name)) return new File(folder, n);
			}
		}
		return null;
	}

	/**
	 * The folder of a collection, or null; missing folders are made when create is set.
	 */
	File folder(String collection, boolean create) {
		File f = dir;
		for (String part : normalize(collection).split("/")) {
			if (part.length() == 0) continue;
			File c = part.equalsIgnoreCase(SIDECAR) ? null : child(f, part);
			if (c == null && create) {
				c = new File(f, part);
				c.mkdir();
			}
			if (c == null || !c.isDirectory()) return null;
			f = c;
		}
		return f;
	}

	String collectionOf(File folder) {
		String rel = dir.toPath().relativize(folder.toPath()).toString().replace(File.separatorChar, '/');
		return rel.length() == 0 ? "/" : "/" + rel + "/";
	}

	File locate(String path) {
		path = normalize(path);
		int slash = path.lastIndexOf('/');
		File folder = folder(path.substring(0, slash + 1), false);
		File file = folder == null ? null : child(folder, path.substring(slash + 1));
		if (file == null || !file.isFile()) throw new TextmlserverError("Document " + path + " does not exist");
		return file;
	}

	/**
	 * Every document of the docbase, sorted by path.
	 */
	List<File> documents(File folder, List<File> files) {
		File[] list = folder.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (!f.isDirectory()) files.add(f);
				else if (!f.getName().equals(SIDECAR)) documents(f, files);
			}
		}
		return files;
	}

	static File sidecar(File file, String suffix) {
		return child(new File(file.getParentFile(), SIDECAR), file.getName() + suffix);
	}

	/**
	 * Sidecar text: UTF-16 when it starts with a byte order mark, UTF-8 otherwise; null when missing.
	 */
	static String text(File file, String suffix) throws IOException {
		File f = sidecar(file, suffix);
		if (f == null) return null;
		byte[] b = Files.readAllBytes(f.toPath());
		if (b.length > 1 && ((b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) || (b[0] == (byte) 0xFF && b[1] == (byte) 0xFE))) {
			return new String(b, StandardCharsets.UTF_16);
		}
		return new String(b, StandardCharsets.UTF_8).replaceFirst("^\\uFEFF", "");
	}

	static int version(File file) throws IOException {
		String v = text(file, ".version");
		if (v != null) return Integer.parseInt(v.trim());
		int max = 0;
		String[] names = new File(file.getParentFile(), SIDECAR).list();
		String prefix = file.getName() + ";";
		for (String n : names == null ? new String[0] : names) {
			if (n.regionMatches(true, 0, prefix, 0, prefix.length()) && n.substring(prefix.length()).matches("\\d+")) {
				max = Math.max(max, Integer.parseInt(n.substring(prefix.length())));
			}
		}
		return max + 1;
	}

	static String guessMimeType(String name) {
		if (name.matches("(?i).*\\.(xml|dita|ditamap|ditaval)")) return "text/xml";
		String type = URLConnection.guessContentTypeFromName(name);
		return type != null ? type : "application/octet-stream";
	}

	/**
	 * The document at "collection/name", or "collection/name;N" for its version N.
	 * @throws TextmlserverError when there is no such document or version.
	 */
	IxiaDocument load(String path) {
		int revision = 0;
		int semi = path.lastIndexOf(';');
		if (semi > 0 && path.substring(semi + 1).matches("\\d+")) {
			revision = Integer.parseInt(path.substring(semi + 1));
			path = path.substring(0, semi);
		}
		try {
			return load(locate(path), revision);
		} catch (IOException e) {
			throw new TextmlserverError(path + ": " + e);
		}
	}

	IxiaDocument load(File file, int revision) throws IOException {
		IxiaDocument doc = new IxiaDocument();
		doc.name = file.getName();
		doc.collection = collectionOf(file.getParentFile());
		doc.version = version(file);
		File source = file;
		if (revision != 0 && revision != doc.version) {
			source = sidecar(file, ";" + revision);
			if (source == null) throw new TextmlserverError("Version " + revision + " of " + doc + " does not exist");
			doc.version = revision;
		}
		doc.content = new IxiaDocument.Content(Files.readAllBytes(source.toPath()));
		String mimeType = text(file, ".mimetype");
		doc.mimeType = mimeType != null ? mimeType.trim() : guessMimeType(doc.name);
		doc.SetIndexedContent(text(file, ".indexedcontent"));
		String custom = text(file, ".customproperties");
		doc.customProperties = custom != null ? custom : "";
		doc.properties = "<properties><name>" + escape(doc.name) + "</name><collection>" + escape(doc.collection)
				+ "</collection><mimetype>" + escape(doc.mimeType) + "</mimetype><version>" + doc.version + "</version><size>"
				+ doc.content.bytes.length + "</size><modified>" + Instant.ofEpochMilli(source.lastModified()) + "</modified></properties>";
		return doc;
	}

	/**
	 * Writes the document into its collection (made when missing) with its sidecar data.
	 */
	void store(IxiaDocument doc) throws IOException {
		File folder = folder(doc.collection, true);
		File file = child(folder, doc.name);
		file = file != null ? file : new File(folder, doc.name);
		File side = new File(folder, SIDECAR);
		side.mkdir();
		if (file.isFile()) {
			int v = version(file);
			Files.copy(file.toPath(), new File(side, file.getName() + ";" + v).toPath(), StandardCopyOption.REPLACE_EXISTING);
			put(file, ".version", String.valueOf(v + 1));
		}
		Files.write(file.toPath(), doc.content != null ? doc.content.bytes : new byte[0]);
		put(file, ".mimetype", doc.mimeType);
		put(file, ".indexedcontent", doc.indexedContent);
		put(file, ".customproperties", doc.customProperties);
	}

	/**
	 * Writes a sidecar file, or removes it when the value is empty.
	 */
	private static void put(File file, String suffix, String value) throws IOException {
		File f = new File(new File(file.getParentFile(), SIDECAR), file.getName() + suffix);
		if (value == null || value.length() == 0) {
			f.delete();
		} else {
			Files.write(f.toPath(), value.getBytes(StandardCharsets.UTF_8));
		}
	}

	void remove(String path) {
		File file = locate(path);
		file.delete();
		String[] names = new File(file.getParentFile(), SIDECAR).list();
		String own = "\\Q" + file.getName().toLowerCase() + "\\E(\\.(mimetype|indexedcontent|customproperties|version)|;\\d+)";
		for (String n : names == null ? new String[0] : names) {
			if (n.toLowerCase().matches(own)) new File(new File(file.getParentFile(), SIDECAR), n).delete();
		}
	}

	static Document parse(InputSource in) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// DTDs are never loaded, and errors are thrown rather than printed.
		builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		builder.setErrorHandler(new DefaultHandler());
		return builder.parse(in);
	}

	/**
	 * The values of an index, computed from the document's XML:
	 * <ul>
	 * <li>containerref: @href of containerref elements, as written;</li>
	 * <li>containerpartref: @href (without #fragment) of containerpartref elements;</li>
	 * <li>mapref-childMaps: local @href (without #fragment) of elements with format="ditamap" or an
	 * href ending in .ditamap, keydef, containerref and containerpartref elements excepted;</li>
	 * <li>keydef-pairs: "key=href" for each key of keydef elements with @keys and a local @href;</li>
	 * <li>keyref: @keyref and @conkeyref values, as written;</li>
	 * <li>allreferences: local @href and @conref, without #fragment, resolved against the
	 * document's collection to absolute normalised paths.</li>
	 * </ul>
	 * Local: no scope="external" and no URI scheme. Relative values are relative to the
	 * document's collection.
	 */
	static List<String> index(IxiaDocument doc, String name) {
		Set<String> values = new LinkedHashSet<String>();
		NodeList all;
		try {
			all = parse(new InputSource(new ByteArrayInputStream(doc.content.bytes))).getElementsByTagName("*");
		} catch (Exception e) {
			return new ArrayList<String>();
		}
		for (int i = 0; i < all.getLength(); i++) {
			Element e = (Element) all.item(i);
			String tag = e.getTagName();
			String href = e.getAttribute("href");
			String file = href.replaceFirst("#.*", "");
			String conref = e.getAttribute("conref").replaceFirst("#.*", "");
			boolean local = file.length() > 0 && !"external".equals(e.getAttribute("scope")) && !isUri(file);
			boolean keydef = tag.equals("keydef") || e.getAttribute("class").contains(" mapgroup-d/keydef ");
			if (name.equals("containerref") && tag.equals("containerref") && href.length() > 0) {
				values.add(href);
			} else if (name.equals("containerpartref") && tag.equals("containerpartref") && file.length() > 0) {
				values.add(file);
			} else if (name.equals("mapref-childMaps") && local && !keydef && !tag.equals("containerref") && !tag.equals("containerpartref")
					&& ("ditamap".equals(e.getAttribute("format")) || file.toLowerCase().endsWith(".ditamap"))) {
				values.add(file);
			} else if (name.equals("keydef-pairs") && local && keydef) {
				for (String key : e.getAttribute("keys").trim().split("\\s+")) {
					if (key.length() > 0) values.add(key + "=" + file);
				}
			} else if (name.equals("keyref")) {
				for (String key : new String[] { e.getAttribute("keyref"), e.getAttribute("conkeyref") }) {
					if (key.length() > 0) values.add(key);
				}
			} else if (name.equals("allreferences")) {
				if (local) values.add(normalize(file.startsWith("/") ? file : doc.collection + file));
				if (conref.length() > 0 && !isUri(conref)) values.add(normalize(conref.startsWith("/") ? conref : doc.collection + conref));
			}
		}
		return new ArrayList<String>(values);
	}

	private static boolean isUri(String ref) {
		return ref.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*");
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
