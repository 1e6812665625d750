/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A document: its name, collection (with leading and trailing "/"), content and metadata. Built
 * empty by {@link #getInstance()}, or filled from the docbase folder by the services.
 */
public class IxiaDocument {

	String name;
	String collection;
	String mimeType;
	Content content;
	String indexedContent = "";
	String customProperties = "";
	String properties = "";
	int version = 1;

	public static IxiaDocument getInstance() {
		return new IxiaDocument();
	}

	public static Content MakeContent(byte[] bytes) {
		return new Content(bytes);
	}

	public static BinaryContent MakeBinaryContent(File file) throws IOException {
		return new BinaryContent(Files.readAllBytes(file.toPath()));
	}

	public String GetName() {
		return name;
	}

	public void SetName(String name) {
		this.name = name;
	}

	public String GetCollection() {
		return collection;
	}

	public void SetCollection(String collection) {
		this.collection = collection;
	}

	public String GetMimeType() {
		return mimeType;
	}

	public void SetMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the content, or null when none is attached.
	 */
	public Content GetContent() {
		return content;
	}

	public void AttachContent(Content content) {
		this.content = content;
	}

	/**
	 * @return the indexed content (XML text), "" when the document has none.
	 */
	public String GetIndexedContent() {
		return indexedContent;
	}

	public void SetIndexedContent(String indexedContent) {
		this.indexedContent = indexedContent == null ? "" : indexedContent;
	}

	/**
	 * @return the custom properties (XML text, e.g. with &lt;status&gt;...&lt;/status&gt;), "" when none.
	 */
	public String GetCustomProperties() {
		return customProperties;
	}

	/**
	 * @return the system properties as XML: name, collection, mimetype, version, size, modified.
	 */
	public String GetProperties() {
		return properties;
	}

	public int GetVersion() {
		return version;
	}

	/**
	 * @return the revisions 1..current; its toString is the latest revision.
	 */
	public VersionList GetPreviousVersionList() {
		return new VersionList(version);
	}

	@Override
	public String toString() {
		return collection + name;
	}

	/**
	 * The revisions of a document, 1 to latest.
	 */
	public static class VersionList {
		private final int latest;

		VersionList(int latest) {
			this.latest = latest;
		}

		@Override
		public String toString() {
			return String.valueOf(latest);
		}
	}

	/**
	 * Document content held in memory.
	 */
	public static class Content {
		final byte[] bytes;

		Content(byte[] bytes) {
			this.bytes = bytes;
		}

		public void SaveTo(OutputStream out) throws IOException {
			out.write(bytes);
		}

		public void SaveTo(String path) throws IOException {
			try (OutputStream out = new FileOutputStream(path)) {
				out.write(bytes);
			}
		}
	}

	/**
	 * Content read from a file.
	 */
	public static class BinaryContent extends Content {
		BinaryContent(byte[] bytes) {
			super(bytes);
		}
	}
}
