package com.galveto.outputgenerator.antTasks;

import com.ixia.textmlserver.ClientServices;
import com.ixia.textmlserver.IxiaDocBaseServices;
import com.ixia.textmlserver.IxiaDocument;
import com.ixia.textmlserver.IxiaResultSpace;
import com.galveto.outputgenerator.configuration.ConfigurationReader;
import com.galveto.outputgenerator.corba.CORBAServer;
import com.galveto.outputgenerator.corba.OutputGeneratorPackage.SystemException;
import com.galveto.outputgenerator.utils.Config;
import com.galveto.outputgenerator.utils.TextmlLoginUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that fetches the branding files named by its nested key elements from a TEXTML docbase
 * and writes them under outdir. Each document is saved with its indexed content and custom
 * properties beside it.
 */
public class BrandingTask extends Task
{
	/**
	 * Output dir for branding pictures
	 */
	private String outdir = null;
	/**
	 * The files we are looking for
	 */
	private String file = null;
	/**
	 * Full path or filename in outdir
	 */
	private boolean fullpath = false;
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(BrandingTask.class);

	public BrandingTask()
	{
		super();
	}
	
	/**
	 * Sets the outdir value
	 * 
	 * @param outdir The outdir to set.
	 */
	public void setOutdir(String outdir)
	{
		this.outdir = outdir;
	}

	/**
	 * Sets the file value
	 * 
	 * @param file The file to set.
	 */
	public void setFile(String file)
	{
		this.file = file;
	}

	/**
	 * Sets the fullpath value
	 * 
	 * @param fullpath true if fullpath should be created.
	 */
	public void setFullpath(boolean fullpath)
	{
		this.fullpath = fullpath;
	}

	/**
	 * Execute this task
	 */
	public void execute()
	{
		logger.info("Executing Branding task.");
		// Verify properties to see if they are set
		if (outdir == null)
		{
			throw new BuildException("outdir not set");
		}
		
		if (file == null)
		{
			throw new BuildException("file not set");
		}
		logger.debug("Received outdir ["+outdir+"]");
		logger.debug("Received file ["+file+"]");

		ClientServices cs = null;
		IxiaDocBaseServices idbs = null;
		String serverAddress = null;
		try
		{
			int serverPort = 0;
			String docbase = null;
			// The address property is used only in host:port form. A value without a colon leaves
			// serverAddress null, so the disk configuration applies.
			String addressParam = getProject().getProperty("outgen.job.textmlserver.name");
			if(addressParam!=null)
			{
				logger.debug("TEXTML Address received from ANT PROCESSOR " + addressParam);
				if (addressParam.contains(":"))
				{
					serverAddress = addressParam.substring(0, addressParam.indexOf(":"));
					// A non-numeric port throws NumberFormatException, which the catch below turns
					// into a BuildException.
					serverPort = Integer.parseInt(addressParam.substring(addressParam.indexOf(":") + 1));
				}
			}
			
			// The docbase is read from disk only when the address also came from disk. With an
			// address property and no docbase property, docbase stays null.
			if (serverAddress == null)
			{
				ConfigurationReader.Configuration diskConfig = ConfigurationReader.getInstance().getConfiguration();
				serverAddress = diskConfig.getAddress();
				serverPort = diskConfig.getPort();
				docbase = diskConfig.getDocbase();
			}
			
			// A docbase property overrides the docbase from either source.
			String docbaseParam = getProject().getProperty("outgen.job.docbase.name");
			if(docbaseParam!=null)
			{
				docbase = getProject().getProperty("outgen.job.docbase.name");
				logger.debug("TEXTML Docbase received from ANT PROCESSOR "+docbase);
			}
			
			Config config = CORBAServer.prepareConfiguration(serverAddress, serverPort);
			
			// Connect + login + get docbase services
			cs = TextmlLoginUtil.login(config.getTextml(), config.getUser(), config.getTimeout());
			idbs = TextmlLoginUtil.getDocbaseServices(cs, config.getTextml(), docbase);
		} catch (Exception e)
		{
			throw new BuildException("Output generator [Branding Task] was not able to connect to + " + serverAddress, e);
		}

		// get branding files
		Set<String> files = new HashSet<String>();
		BrandingReader br = new BrandingReader(file);
		// loop through each key
		Iterator<BrandingTask.Key> it = keylist.iterator();
		while (it.hasNext())
		{
			BrandingTask.Key key = it.next();
			logger.debug("Retrieving " + key.getKey());
			Set<String> set = br.getFiles(key.getKey());
			// remove empty values
			set.remove("");
			logger.debug("branding files [" + set.size() + "]" + " ["+set+"]");
			if (set.size() != 0)
			{
				files.addAll(set);
			}
		}

		// if no files, we do nothing currently
		if (files.size() == 0)
		{
			// No key produced a file, so no query is sent.
			cs.Logout();
			return;
		}
		
		try
		{
			logger.debug("Getting files [" + files.size() + "]" + " ["+files+"]");
			// now we have a correct list of branding files to get
			searchDocuments(idbs, files);
		} catch (SystemException e)
		{
			throw new BuildException("Output generator did not previously login.", e);
		} catch (IOException e)
		{
			throw new BuildException("Unable to save file to " + outdir, e);
		} finally
		{
			// logout
			cs.Logout();
		}
		logger.info("Branding task done.");
	}

	/**
	 * Searches the document base with a single query matching each requested name in its collection,
	 * where '*' and '?' wildcards are turned into &lt;anystr/&gt; and &lt;anychr/&gt;, and writes
	 * each found document to disk once.
	 * 
	 * @param idbs Services to talk with document base
	 * @param files List of files to search
	 * @throws SystemException 
	 * @throws IOException 
	 */
	private void searchDocuments(IxiaDocBaseServices idbs, Set<String> files) throws SystemException, IOException
	{
		IxiaResultSpace irs = null;
		List<String> names = new ArrayList<String>();
		List<String> collections = new ArrayList<String>();
		// split each file into name and collection
		for (String file : files)
		{
			logger.debug("File was " + file);
			String name = file.substring(file.lastIndexOf("/") + 1, file.length());
			name = name.replaceAll("[*]", "<anystr/>");
			name = name.replaceAll("[?]", "<anychr/>");
			// The collection keeps its trailing slash.
			String collection = file.substring(0, file.lastIndexOf("/") + 1);
			collection = collection.replaceAll("[*]", "<anystr/>");
			collection = collection.replaceAll("[?]", "<anychr/>");
			logger.debug("After replace name " + name);
			logger.debug("After replace collection " + collection);
			names.add(name);
			collections.add(collection);
		}

		String query = createQuery(names, collections);
		logger.debug("Branding search Query\n" + query);

		try
		{
			// now we search
			irs = idbs.SearchServices().SearchDocuments(query);
			Set<String> written = new HashSet<String>(); 
			for (int i = 0; i < irs.size(); i++)
			{
				// Results are keyed on the path they are saved to, so each file is written once, by the
				// newest document, even when several keys or collections match it.
				if (irs.Item(i) != null && !written.contains((fullpath ? irs.Item(i).GetCollection() : "") + irs.Item(i).GetName()))
				{
					writeDocument(irs.Item(i));
					written.add((fullpath ? irs.Item(i).GetCollection() : "") + irs.Item(i).GetName());
				}
			}
		} finally
		{
			if (irs != null)
			{
				irs.Release();
			}
		}
	}

	/**
	 * Builds the search query for the given names and collections.
	 * @param names File names to match
	 * @param collections Collections to match
	 * @return the query
	 * @throws SystemException 
	 */
	private String createQuery(List<String> names, List<String> collections) throws SystemException
	{
		// create the query
		StringBuffer query = new StringBuffer();

		ConfigurationReader.Configuration config = ConfigurationReader.getInstance().getConfiguration();
		// The result space is named after the current time in milliseconds.
		query.append("<?xml version=\"1.0\" encoding=\"UTF-16\"?> <query VERSION='").append(config.getVersion()).append("' RESULTSPACE='")
				.append(System.currentTimeMillis()).append("'>");
		// One andkey per file matches its name in its own collection. A single andkey is placed
		// directly under the query. Two or more are wrapped in or.
		if (names.size() > 1)
		{
			query.append("<or>");
		}
		for (int i = 0; i < names.size(); i++)
		{
			// create the andkey tag
			// Values are appended unescaped because the wildcard markup added earlier must stay as
			// elements.
			query.append("<andkey><property NAME='Name'><elem>").append(names.get(i)).append("</elem></property>");
			query.append("<property NAME='Collection'><elem>").append(collections.get(i)).append("</elem></property></andkey>");
		}
		if (names.size() > 1)
		{
			query.append("</or>");
		}

		// add sort
		addSort(query);

		query.append("</query>");
		return query.toString();
	}

	/**
	 * Adds an sort tag
	 * @param query StringBuffer that will have the sort added.
	 */
	private void addSort(StringBuffer query)
	{
		query.append("<sort>");
		// Newest first, by date and then by time within the same date.
		query.append("<criteria TYPE='Property' NAME='ModificationDate' REVERSEORDER='True'/>");
		query.append("<criteria TYPE='Property' NAME='ModificationTime' REVERSEORDER='True'/>");
		query.append("</sort>");
	}

	/**
	 * Writes a ixi document to disk
	 * 
	 * @param document The ixi document to write to disk
	 * @throws IOException
	 */
	private void writeDocument(IxiaDocument document) throws IOException
	{
		String savepath;
		if (fullpath == true)
		{
			// The name is appended to savepath with nothing in between, which is why the other
			// branch ends in a separator.
			savepath = outdir + File.separator + document.GetCollection();
		} else
		{
			savepath = outdir + File.separator;
		}
		// Canonical paths are compared so that a collection or name containing ".." cannot place
		// files outside outdir. The directory is checked before mkdirs, so nothing is created
		// outside it.
		File base = new File(outdir + File.separator);
		checkInside(base, new File(savepath));
		checkInside(base, new File(savepath + document.GetName()));
		new File(savepath).mkdirs();
		logger.debug("Writing branding file " + savepath + document.GetName());
		document.GetContent().SaveTo(savepath + document.GetName());

		String noext = document.GetName();
		if (document.GetName().contains("."))
		{
			// Only the last extension is removed: "logo.v2.png" gives "logo.v2".
			noext = document.GetName().substring(0, document.GetName().lastIndexOf("."));
		}

		if (document.GetIndexedContent() != null && document.GetIndexedContent().length() != 0)
		{
			// The file is written as UTF-16 under noext + ".indexedcontent", the name
			// ExtractImagesTask parses beside each image.
			checkInside(base, new File(savepath + noext + ".indexedcontent"));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savepath + noext + ".indexedcontent"), "UTF-16"));
			out.write(document.GetIndexedContent());
			out.close();
		}
		
		String customContent = document.GetCustomProperties();
		File customprops = new File(savepath + noext + ".customproperties");
		if (customContent != null && customContent.length() > 0)
		{
			// This check sits outside the try, so an escaping path still fails the task, while a
			// write error is only logged.
			checkInside(base, customprops);
			try
			{
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(customprops), "UTF-16"));
				out.write(customContent);
				out.close();
			}
			catch (IOException e)
			{
				// A failure to write custom properties does not fail the job
				logger.error("Custom properties could not be written to file [" + customprops.getAbsolutePath() + "]", e);
			}
		}
	}

	/**
	 * Verifies that a target file lies within the given base directory.
	 * 
	 * @param base The base directory
	 * @param target The target file
	 * @throws IOException if the target is outside the base directory
	 */
	private static void checkInside(File base, File target) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is added so that base "/out" does not accept "/outside/x".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The base itself is allowed because savepath equals outdir when fullpath is false.
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix))
		{
			throw new IOException("Path [" + target.getPath() + "] is outside of output directory [" + basePath + "]");
		}
	}

	/**
	 * Contains all the keys.
	 */
	private List<Key> keylist = new ArrayList<Key>(); 
	
	/**
	 * This is a inner class (not static) that represents the contents of Key tag in the ant file and
	 * the filename of the resulting BrandingFiles
	 */
	public class Key
	{
		Project project = null;

		public Key(Project project)
		{
			this.project = project;
		}

		private String key = null;

		public void addText(String text)
		{
			// Ant passes the element text here, and ${...} references are resolved against the
			// project.
			key = project.replaceProperties(text);
		}

		public String getKey()
		{
			return key;
		}
	}

	/**
	 * Create a key to add to this task
	 * 
	 * @return a key
	 */
	public BrandingTask.Key createKey()
	{
		// Ant calls this for each nested key element. Keys are kept in document order, which is
		// the order execute queries them.
		BrandingTask.Key key = new BrandingTask.Key(project);
		keylist.add(key);
		return key;
	}
}
