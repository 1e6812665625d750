/*
 * Ant task that flattens a tree of output files under basedir and then rewrites the links inside
 * them. movefiles copies each file into basedir, htmldir, imagedir or resourcedir, under a name
 * prefixed with its old directory path, and deletes the source. updaterefs then lists basedir
 * again, parses each remaining file as XML, and rewrites the nodes chosen by xpathselector so
 * links match the new names and folders. The move must run first because the link prefixes are
 * taken from the moved, prefixed file names. getRelativePath turns image targets into paths
 * relative to the file that links to them.
 */
package com.galveto.outputgenerator.antTasks.sybase;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.io.FileSystemHelper;
import com.galveto.utils.xml.DOMHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BuildSetup extends Task {

	private static Logger logger = Logger.getLogger(BuildSetup.class);

	private String basedir = null; //base directory of all output files
	private String metamap = null; //metamap virtual file name
	private String htmldir = null; //html directory name
	private String imagedir = null;
	private String resourcedir = null;
	/**
	 * Links are read and written through getNodeValue and setNodeValue, so the selector has to
	 * pick attribute or text nodes, whose node value is the link text.
	 */
	private String xpathselector = null; //xpath selector to retrieve links.

	public void setXpathselector(String xpathselector) {
		this.xpathselector = xpathselector;
	}

	public void setHtmldir(String htmldir) {
		this.htmldir = htmldir;
	}

	public void setImagedir(String imagedir) {
		this.imagedir = imagedir;
	}

	public void setResourcedir(String resourcedir) {
		this.resourcedir = resourcedir;
	}

	public void setBasedir(String basedir) {
		this.basedir = basedir;
	}

	public void setMetamap(String metamap) {
		this.metamap = metamap;
	}

	/**
	 * The order matters: updaterefs lists basedir only after movefiles has run, so it sees the
	 * flattened names and the new folders.
	 */
	public void execute(){
		logger.debug("Setuping file system for output task.");
		validateArgs();
		logger.debug("Received base directory [" + basedir + "]");
		logger.debug("Received html directory [" + htmldir + "]");
		logger.debug("Received image directory [" + imagedir + "]");
		logger.debug("Received resource directory [" + resourcedir + "]");
		logger.debug("Received metamap ["+ metamap + "]");

		//move specific files into folders in the base directory
		movefiles();

		//update references in metamap and XML files
		updaterefs();
	}

	/**
	 * Every parsed file is serialized and written back, whether or not any link in it changed.
	 */
	private void updaterefs(){
		File directory = new File(basedir);
		DocumentBuilderFactory dbf = new DocumentBuilderFactory();
		// This listing includes the copies in htmldir, imagedir and resourcedir; image and
		// resource files are then filtered out by the extension test.
		List<File> files = FileSystemHelper.visitAllFiles(directory);
		for (File f: files){
			// Every other file left is parsed as XML, and a file that fails to parse stops the
			// build. The prefix is the name up to and including the first '-' after its first
			// character, e.g. "pbooks-intro.xml" and "pbooks-get-started.xml" give "pbooks-", and
			// "--m.ditamap" gives "--". With no '-', the prefix is empty.
			if (!f.isDirectory()
					&& !f.getAbsolutePath().endsWith(".indexedcontent") 
					&& !f.getAbsolutePath().endsWith(".zip")
					&& !f.getAbsolutePath().endsWith(".image") 
					&& !f.getAbsolutePath().endsWith(".res")
					&& !f.getAbsolutePath().endsWith(".log") 
					){
				//this is an XML document
				String prefix = f.getName().substring(0,f.getName().indexOf("-",1)+1);
				logger.debug("Updating references for "+ f.getName());
				Document dom;
				try {
					dom = dbf.parseFile(f.getAbsolutePath());
				} catch (Exception e) {
					throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n"+e.getMessage());
				}
				try {
					// The checks below are separate ifs rather than an else chain, so a value
					// matching several of them is set more than once and the last match wins.
					NodeList nl = XPathAPI.selectNodeList(dom, xpathselector);
					for (int i = 0; i < nl.getLength(); i++){
						boolean published = false;
						String value = nl.item(i).getNodeValue();
						logger.debug("Processing : " + value);
						// Only links to content files, or links into ../published, are candidates
						// for a collection rewrite. Every other link keeps published false and
						// gets this file's prefix.
						if (value.endsWith(".image") 
								|| value.endsWith(".res") 
								|| value.endsWith(".xml")
								|| value.endsWith(".dita")
								|| value.endsWith(".ditamap")
								|| value.contains("../published")
						){
							if (value.startsWith("./")) value = value.substring(2,value.length()); //ditabase generate all links starting with ./ ==> it should be at the basedir of all published content
							//TODO: check if value has colon and remove client-server.guide stuff?!
							if (value.contains("/")){
								// Turns the link's directory part into a collection prefix with
								// the same replacements movefiles uses, so the link names the
								// flattened copy.
								String collection = null;
								if (value.contains("#")){
									String filePath = value.substring(0,value.lastIndexOf("#"));
									collection = filePath.substring(0,filePath.lastIndexOf("/"));
								}else{
									collection = value.substring(0,value.lastIndexOf("/"));
								}
								// A link whose directory is "." keeps its text but still counts as
								// published, so no file prefix is added later.
								if (!collection.equalsIgnoreCase(".")){
									logger.debug("Collection :" + collection);
									logger.debug("temp :" + collection);
									// For example, "../published/g.ditamap/intro.xml" gives
									// collection "../published/g.ditamap", which becomes
									// "-..publishedg.ditamap-", then "pg.ditamap-", then "pg-",
									// and the last branch yields "pg-intro.xml". The dots in these
									// patterns are regex wildcards that match any character.
									collection = "-" + collection.replaceAll("/","") + "-";
									collection = collection.replaceFirst("-..published","p");
									collection = collection.replaceFirst("-contentauthoring","a");
									collection = collection.replaceFirst("-contentpublished","p");
									collection = collection.replaceFirst(".ditamap","");
									if (value.contains("#") && f.getName().contains(".ditamap")){
										String filename = value.substring(0,value.lastIndexOf("#"));
										String elementId = value.substring(value.lastIndexOf("#"),value.length());
										logger.debug("Collection : " + collection);
										logger.debug("filename : " + filename);
										logger.debug("elementId : " + elementId);
										value = collection + filename + elementId;
										logger.debug("Rebuilt Value :" + value);
									}else if (value.contains("#")){
										logger.debug("Collection : " + collection);										
										String filename = value.substring(0,value.lastIndexOf("#"));
										filename = filename.substring(filename.lastIndexOf("/")+1,filename.length());
										logger.debug("filename : " + filename);
										String topicAndElementId = value.substring(value.lastIndexOf("#")+1,value.length());																				
										logger.debug("topicAndElementId : " + topicAndElementId);
										int lastindexof = (topicAndElementId.lastIndexOf("/") != -1)?topicAndElementId.lastIndexOf("/") : topicAndElementId.length();
										String topicId = topicAndElementId.substring(topicAndElementId.lastIndexOf("#")+1,lastindexof);										
										logger.debug("topicId : " + topicId);
										String elementId = topicAndElementId.substring(lastindexof,topicAndElementId.length());
										logger.debug("elementId : " + elementId);
										value = collection + filename + "#" +topicId+elementId;
										logger.debug("Rebuilt Value : " + value);										
									}else{
										value = collection + value.substring(value.lastIndexOf("/")+1, value.length());
									}
								}
								published = true;
							}
						}
						// A published map link is already relative to basedir, where movefiles
						// placed the maps; a local map link only needs this file's prefix.
						if (value.endsWith(".ditamap") || value.contains(".ditamap")) {
							if (published){
								nl.item(i).setNodeValue(value); //relative to the basedir
							}else{
								nl.item(i).setNodeValue(prefix + value);
							}
						}						
						// Because && binds tighter than ||, a link containing .xml or .dita
						// together with '#' also matches, even when text follows the extension.
						if (value.endsWith(".xml")
								|| value.endsWith(".dita")
								|| (value.contains(".xml") || value.contains(".dita")) && value.contains("#")
						) {
							// Topics were moved into htmldir while maps stay in basedir, so a link
							// from a map to a topic needs htmldir in front. For example, a local
							// "b.xml" in "pg-m.ditamap" becomes "html/pg-b.xml" when htmldir is
							// html and the separator is '/'.
							if (published){
								if (f.getName().endsWith(".ditamap")){ //point to the html folder as the source map whas a metamap
									nl.item(i).setNodeValue(htmldir + File.separator + value); //relative to the basedir/html
								}else{
									nl.item(i).setNodeValue(value);
								}
							}else{
								if (f.getName().endsWith(".ditamap")){ //point to the html folder as the source map whas a metamap
									nl.item(i).setNodeValue(htmldir + File.separator + prefix + value);
								}else{
									nl.item(i).setNodeValue(prefix + value);
								}
							}
						}
						// The image is located in imagedir, with the prefix added when the link is
						// local, and the link is rewritten relative to the current file.
						if (value.endsWith(".image")) {
							File imageFile;
							if (published){
								imageFile = new File(basedir + File.separator + imagedir + File.separator + value);
							}else{
								imageFile = new File(basedir + File.separator + imagedir + File.separator + prefix + value);
							}
							String relpath = getRelativePath(imageFile,f);
							nl.item(i).setNodeValue(relpath);
						}
						if (value.endsWith(".res")) {
							if (published){
								nl.item(i).setNodeValue(value);
							}else{
								nl.item(i).setNodeValue(prefix + value);
							}
						}
					}
					//write back
					byte[] bytes = DOMHelper.asByteArray(dom);
					FileSystemHelper.writebytes(bytes,f);
				} catch (TransformerException e) {
					throw new BuildException(e);
				} catch (IOException e) {
					throw new BuildException(e);
				}
			}
		}
	}

	/**
	 * Builds a path from the folder that holds relativeTo to file. It lists each path's ancestors
	 * from the root, skips their shared leading part, adds one ".." per remaining folder of
	 * relativeTo, then appends file's remaining names. For example, file /out/image/pg-a.image and
	 * relativeTo /out/html/pg-x.xml share / and /out, giving "../image/pg-a.image" with '/' as the
	 * separator.
	 */
	private static String getRelativePath(File file, File relativeTo) throws IOException {
		// Operate on absolute files.
		file = new File(file + File.separator + "89243jmsjigs45u9w43545lkhj7").getParentFile();
		relativeTo = new File(relativeTo + File.separator + "984mvcxbsfgqoykj30487df556").getParentFile();

		// Keep track of items.
		List<File> filePathStack = new ArrayList<File>();
		List<File> relativeToPathStack = new ArrayList<File>();


		// Build stacks of file paths.
		for (File f = file.getCanonicalFile(); f != null; f = f.getParentFile()) {
			filePathStack.add(0, f);
		}
		for (File f = relativeTo.getCanonicalFile(); f != null; f = f.getParentFile()) {
			relativeToPathStack.add(0, f);
		}

		int count = 0;
		File f = filePathStack.get(count);
		File rt = relativeToPathStack.get(count);
		// The loop stops one short of either stack's end, so the final names are never absorbed
		// into the shared part.
		while (count < filePathStack.size() - 1 && count < relativeToPathStack.size() - 1 && f.equals(rt)) {
			// Same directory thus far.
			++count;
			f = filePathStack.get(count);
			rt = relativeToPathStack.get(count);
		}
		// Counts the last compared pair when it also matched, as happens when both paths are
		// equal.
		if (f.equals(rt)) ++count;

		// Assemble the path from here to there.
		StringBuffer relString = new StringBuffer();
		// The last entry of relativeTo is its own name rather than a folder, so it adds no "..".
		for (int i = count; i < relativeToPathStack.size() - 1; ++i) {
			relString.append(".." + File.separator);
		}
		for (int i = count; i < filePathStack.size() - 1; ++i) {
			relString.append(filePathStack.get(i).getName() + File.separator);
		}
		// Last one, no separator.
		relString.append(filePathStack.get(filePathStack.size() - 1).getName());

		return relString.toString();
	}


	/**
	 * Copies each file to its flat target and then deletes the source. A file whose extension
	 * matches none of the branches below is deleted without being copied.
	 */
	private void movefiles(){
		File directory = new File(basedir);
		// The listing is taken before the target folders are created, so copies written during the
		// loop are not visited again.
		List<File> files = FileSystemHelper.visitAllFiles(directory);

		//create folder structure
		new File(basedir + File.separator + htmldir).mkdirs();
		new File(basedir + File.separator + imagedir).mkdirs();
		new File(basedir + File.separator + resourcedir).mkdirs();

		for (File f: files){
			//don't move indexedcontent and zip files
			if (!f.isDirectory() 
					&& !f.getAbsolutePath().endsWith(".indexedcontent")
					&& !f.getAbsolutePath().endsWith(".zip")
			) {
				//create the string to prepend the filename with
				String collection = f.getAbsolutePath();
				File basefiledir = new File(basedir);
				// Takes the directory part between basedir and the file name. For example, basedir
				// /out and /out/contentpublished/g.ditamap/intro.xml give
				// "/contentpublished/g.ditamap/", then "-contentpublishedg.ditamap-", then
				// "pg.ditamap-", then "pg-". A file directly in basedir gets "--".
				collection = collection.substring(basefiledir.getAbsolutePath().length(),collection.lastIndexOf(f.getName()));
				// Both kinds of separator are stripped, so the prefix is a single flat name on
				// either platform.
				collection = collection.replaceAll("\\\\","");
				collection = collection.replaceAll("/","");
				collection = "-" + collection + "-";

				collection = collection.replaceFirst("-contentpublished","p");
				collection = collection.replaceFirst("-contentauthoring","a");
				collection = collection.replaceFirst(".ditamap","");

				try {
					byte[] bytes = FileSystemHelper.readbytes(f);
					// Maps go to basedir itself, topics to htmldir, images to imagedir and
					// resources to resourcedir.
					if (f.getAbsolutePath().endsWith(".metamap")
							|| f.getAbsolutePath().endsWith(".ditamap")
					) {
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator 
								+ collection 
								+ f.getName()));	
					}
					if (f.getAbsolutePath().endsWith(".xml")
							|| f.getAbsolutePath().endsWith(".dita")
					){
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator 
								+ htmldir
								+ File.separator
								+ collection 
								+ f.getName()));
						//remove .indexedcontent
						String path = f.getAbsolutePath();
						File icfile = new File(path.replaceFirst("\\.xml$",".indexedcontent"));
						icfile.delete();
					}
					if (f.getAbsolutePath().endsWith(".image")) {
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator 
								+ imagedir
								+ File.separator
								+ collection
								+ f.getName()));
						//handle zip file
						String path = f.getAbsolutePath();
						// Each image needs a .zip and an .indexedcontent file beside it; both are
						// copied next to the image copy with the same prefix and then removed from
						// the source folder.
						File zipfile = new File(path.replaceFirst("\\.image$",".zip"));						
						bytes = FileSystemHelper.readbytes(zipfile);
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator
								+ imagedir
								+ File.separator
								+ collection
								+ zipfile.getName()));
						zipfile.delete();
						//copy and delete .indexedcontent
						File icfile = new File(path.replaceFirst("\\.image$",".indexedcontent"));
						bytes = FileSystemHelper.readbytes(icfile);
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator
								+ imagedir
								+ File.separator
								+ collection
								+ icfile.getName()));
						icfile.delete();
					}
					if (f.getAbsolutePath().endsWith(".res")) {
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator 											
								+ resourcedir
								+ File.separator
								+ collection
								+ f.getName()));
						//handle zip file
						String path = f.getAbsolutePath();
						// Resources carry the same .zip and .indexedcontent companions as images,
						// and these go to resourcedir.
						File zipfile = new File(path.replaceFirst("\\.res$",".zip"));						
						bytes = FileSystemHelper.readbytes(zipfile);
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator
								+ resourcedir
								+ File.separator
								+ collection
								+ zipfile.getName()));
						zipfile.delete();
						//copy and delete .indexedcontent
						File icfile = new File(path.replaceFirst("\\.res$",".indexedcontent"));
						bytes = FileSystemHelper.readbytes(icfile);
						FileSystemHelper.writebytes(bytes,new File(basedir 
								+ File.separator
								+ resourcedir
								+ File.separator
								+ collection
								+ icfile.getName()));
						icfile.delete();

					}
					//delete original
					f.delete();
				} catch (IOException e) {
					// Any read or write failure stops the whole move, and files handled before it
					// stay moved.
					logger.error("Unable to complete move of files [" + e.getMessage() + "]");
					logger.error("Details");
					throw new BuildException(e);
				}
			}
		}
	}


	/**
	 * Fails on the first missing attribute, checked in a fixed order; xpathselector is not checked
	 * here.
	 */
	private void validateArgs() {
		if (basedir == null){
			throw new BuildException("basedir not set");
		}
		if (htmldir == null){
			throw new BuildException("htmldir not set");
		}
		if (imagedir == null){
			throw new BuildException("imagedir not set");
		}
		if (resourcedir == null){
			throw new BuildException("resourcedir not set");
		}
		if (metamap == null){
			throw new BuildException("metamap not set");
		}
	}
}
