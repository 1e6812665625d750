/*
 * Stand-in for the content-server client API of this package: a small working replacement
 * written from the project's calls, not the vendor's code. See IxiaDocBaseServices for the
 * folder layout it serves.
 */
package com.ixia.textmlserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collections of a docbase folder: a collection is a folder.
 */
public class IxiaCollectionServices {

	private final IxiaDocBaseServices docbase;

	IxiaCollectionServices(IxiaDocBaseServices docbase) {
		this.docbase = docbase;
	}

	/**
	 * Makes the collection's folder (and missing parents); the flags are ignored.
	 */
	public void CreateCollection(String collection, int flags) {
		synchronized (IxiaDocBaseServices.LOCK) {
			docbase.folder(collection, true);
		}
	}

	/**
	 * @throws TextmlserverError when the collection does not exist.
	 */
	public Collection GetCollection(String collection) {
		synchronized (IxiaDocBaseServices.LOCK) {
			File folder = docbase.folder(collection, false);
			if (folder == null) throw new TextmlserverError("Collection " + collection + " does not exist");
			return new Collection(folder);
		}
	}

	public class Collection {
		private final File folder;

		Collection(File folder) {
			this.folder = folder;
		}

		/**
		 * @return the full paths of the documents directly in this collection; the flags are ignored.
		 */
		public String[] GetDocuments(boolean flag1, boolean flag2) {
			List<String> paths = new ArrayList<String>();
			synchronized (IxiaDocBaseServices.LOCK) {
				File[] files = folder.listFiles(File::isFile);
				for (File f : files == null ? new File[0] : files) {
					paths.add(docbase.collectionOf(folder) + f.getName());
				}
			}
			return paths.toArray(new String[paths.size()]);
		}
	}
}
