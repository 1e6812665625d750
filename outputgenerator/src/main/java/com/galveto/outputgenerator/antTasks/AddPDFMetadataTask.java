/*
 * Sets PDF document info entries from Ant attributes. execute opens inputfile with an iText
 * PdfReader and stamps into tempfile with a PdfStamper. It copies the reader's existing info map,
 * overlays each attribute that was set, and hands the result to the stamper. Closing the stamper
 * writes tempfile, which is then moved over inputfile. inputfile and tempfile must both be set
 * before execute, and each failure becomes a BuildException.
 */
package com.galveto.outputgenerator.antTasks;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task that rewrites the PDF info dictionary of inputfile, going through tempfile.
 */
public class AddPDFMetadataTask extends Task {
	private static Logger logger = Logger.getLogger(AddPDFMetadataTask.class);
	/**
	 * execute has no null check of its own for inputfile or tempfile, so both attributes must be
	 * given.
	 */
	private String inputfile=null;
	private String tempfile=null;
	/**
	 * A metadata attribute left null is skipped, so the PDF keeps whatever value it already had
	 * for that entry.
	 */
	private String author=null;
	private String creator=null;
	private String keywords=null;
	private String producer=null;
	private String subject=null;
	private String title=null;
	
	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public void setProducer(String producer) {
		this.producer = producer;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setInputfile(String inputfile) {
		this.inputfile = inputfile;
	}

	public void setTempfile(String tempfile) {
		this.tempfile = tempfile;
	}

	public void execute() {
		// Set up reader
		PdfReader reader;
		try {
			reader = new PdfReader(this.inputfile);
		} catch (IOException e1) {
			throw new BuildException("Unable to open file [" + inputfile + "]",e1);
		}
		
		//Set up writer
		PdfStamper stamper;
		try {
			// Opening the FileOutputStream creates or truncates tempfile at once, before any
			// metadata is written.
			stamper = new PdfStamper(reader, new FileOutputStream(tempfile));
		} catch (DocumentException e1) {
			throw new BuildException("Unable to open file [" + tempfile + "]",e1);
		} catch (IOException e1) {
			throw new BuildException("Unable to open file [" + tempfile + "]",e1);
		}
		
		// Update metadata
		HashMap<String, String> info = reader.getInfo();
		
		addAuthor(info, author);
		addCreator(info, creator);
		addKeywords(info, keywords);
		addProducer(info, producer);
		addSubject(info, subject);
		addTitle(info, title);
		
		stamper.setMoreInfo(info);
		
		try {
			// Output is written to tempfile here, so the delete and rename below must follow it.
			stamper.close();  //Nastily this actually saves to disk.
		} catch (Exception e) {
			throw new BuildException("Unable to update metadata",e);
		}

		// Replace input file with output file; the input stays when it cannot be replaced
		try {
			// REPLACE_EXISTING is needed because inputfile still exists at this point, and the
			// move would fail without it.
			Files.move(new File(tempfile).toPath(), new File(inputfile).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new BuildException("Unable to replace file [" + inputfile + "]", e);
		}
		
	}

	/**
	 * Each add method tests only for null, so an empty attribute is still written; for example,
	 * subject="" sets Subject to an empty string.
	 */
	private void addSubject(HashMap<String, String> info, String subject) {
		if(subject!=null){
			logger.debug("Setting subject to " + subject);
			info.put("Subject",subject);
		}
	}

	private void addTitle(HashMap<String, String> info, String title) {
		if(title!=null){
			logger.debug("Setting title to " + title);
			info.put("Title",title);
		}		
	}

	private void addProducer(HashMap<String, String> info, String producer) {
		if(producer!=null){
			logger.debug("Setting producer to " + producer);
			info.put("Producer",producer);
		}
	}

	private void addKeywords(HashMap<String, String> info, String keywords) {
		if(keywords!=null){
			logger.debug("Setting keywords to " + keywords);
			info.put("Keywords",keywords);
		}
	}

	private void addCreator(HashMap<String, String> info, String creator) {
		if(creator!=null){
			logger.debug("Setting creator to " + creator);
			info.put("Creator",creator);
		}		
	}

	private void addAuthor(HashMap<String, String> info, String author) {
		if(author!=null){
			logger.debug("Setting author to " + author);
			info.put("Author",author);
		}
	}
}
