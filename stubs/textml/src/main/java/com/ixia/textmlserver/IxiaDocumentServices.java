/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes documents of a docbase folder (layout: {@link IxiaDocBaseServices}).
 */
public class IxiaDocumentServices {

	private final IxiaDocBaseServices docbase;

	IxiaDocumentServices(IxiaDocBaseServices docbase) {
		this.docbase = docbase;
	}

	/**
	 * Outcome for one requested path: document or error is set.
	 */
	public static class Result {
		public IxiaDocument document;
		public TextmlserverError error;
	}

	/**
	 * Index data for one requested path: XML text, or null for an unknown path.
	 */
	public static class ResultData {
		public String data;
	}

	/**
	 * One result per path, in order; "path;N" asks for version N. The flags are ignored: the
	 * document always comes with content and metadata.
	 */
	public Result[] GetDocuments(String[] paths, long flags) {
		Result[] results = new Result[paths.length];
		synchronized (IxiaDocBaseServices.LOCK) {
			for (int i = 0; i < paths.length; i++) {
				results[i] = new Result();
				try {
					results[i].document = docbase.load(paths[i]);
				} catch (TextmlserverError e) {
					results[i].error = e;
				}
			}
		}
		return results;
	}

	public Result[] GetDocuments(IxiaResultSpace resultSpace, long flags) {
		return GetDocuments(resultSpace.subList(0, resultSpace.size()), flags);
	}

	/**
	 * For each path, the indexes named by the field list (&lt;field NAME="..."/&gt;) as
	 * &lt;documentdata collection="..."&gt;&lt;index name="..."&gt;&lt;list&gt;&lt;elem&gt;value&lt;/elem&gt;...
	 * &lt;/list&gt;&lt;/index&gt;&lt;/documentdata&gt;.
	 */
	public ResultData[] GetDocumentsData(String[] paths, String fieldList) {
		List<String> fields = new ArrayList<String>();
		Matcher m = Pattern.compile("\\bNAME\\s*=\\s*[\"']([^\"']*)").matcher(fieldList);
		while (m.find()) {
			fields.add(m.group(1));
		}
		ResultData[] datas = new ResultData[paths.length];
		synchronized (IxiaDocBaseServices.LOCK) {
			for (int i = 0; i < paths.length; i++) {
				datas[i] = new ResultData();
				IxiaDocument doc;
				try {
					doc = docbase.load(paths[i]);
				} catch (TextmlserverError e) {
					continue;
				}
				StringBuilder sb = new StringBuilder("<documentdata collection=\"" + IxiaDocBaseServices.escape(doc.collection) + "\">");
				for (String field : fields) {
					sb.append("<index name=\"").append(IxiaDocBaseServices.escape(field)).append("\"><list>");
					for (String value : IxiaDocBaseServices.index(doc, field)) {
						sb.append("<elem>").append(IxiaDocBaseServices.escape(value)).append("</elem>");
					}
					sb.append("</list></index>");
				}
				datas[i].data = sb.append("</documentdata>").toString();
			}
		}
		return datas;
	}

	/**
	 * Stores each document; a replaced document keeps its former content as an earlier version.
	 * @return one entry per document, null when stored.
	 */
	public TextmlserverError[] SetDocuments(List<IxiaDocument> documents, int flags) {
		TextmlserverError[] errors = new TextmlserverError[documents.size()];
		synchronized (IxiaDocBaseServices.LOCK) {
			for (int i = 0; i < errors.length; i++) {
				try {
					docbase.store(documents.get(i));
				} catch (Exception e) {
					errors[i] = new TextmlserverError("Unable to store " + documents.get(i) + ": " + e);
				}
			}
		}
		return errors;
	}

	/**
	 * Removes each document with its sidecar data and earlier versions.
	 * @return one entry per path, null when removed.
	 */
	public TextmlserverError[] RemoveDocuments(String[] paths) {
		TextmlserverError[] errors = new TextmlserverError[paths.length];
		synchronized (IxiaDocBaseServices.LOCK) {
			for (int i = 0; i < paths.length; i++) {
				try {
					docbase.remove(paths[i]);
				} catch (TextmlserverError e) {
					errors[i] = e;
				}
			}
		}
		return errors;
	}
}
