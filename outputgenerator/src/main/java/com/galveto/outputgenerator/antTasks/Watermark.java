/*
 * When enabled, draws one image beneath the content of every page of a PDF and replaces that PDF
 * with the result. execute opens the input with a PdfReader and streams a stamped copy to the temp
 * file. It then fits the image to each page and adds it to that page's under-content layer.
 * Finally it closes the stamper and moves the temp file over the input.
 */
package com.galveto.outputgenerator.antTasks;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This ant task generates a watermark
 */
public class Watermark extends Task {

    private String inputfile = null;
    private String tempfile = null;
    private String imagefile = null;
    /**
     * Defaults to false, so the task does nothing unless execute is set to true.
     */
    private boolean execute = false;

    public void setExecute(boolean execute) {
        this.execute = execute;
    }

    public void setInputfile(String inputfile) {
        this.inputfile = inputfile;
    }

    public void setTempfile(String tempfile) {
        this.tempfile = tempfile;
    }

    public void setImagefile(String imagefile) {
        this.imagefile = imagefile;
    }

    public void execute() {
        if (!execute) return;
        PdfReader reader;
        try {
            reader = new PdfReader(inputfile);
        } catch (IOException e) {
            throw new BuildException("Unable to open file [" + inputfile + "]", e);
        }
        int n = reader.getNumberOfPages();
        PdfStamper stamp;
        try {
            stamp = new PdfStamper(reader, new FileOutputStream(tempfile));
        } catch (DocumentException e) {
            throw new BuildException("Unable to open file [" + tempfile + "]", e);
        } catch (IOException e) {
            throw new BuildException("Unable to open file [" + tempfile + "]", e);
        }
        Image img;
        try {
            img = Image.getInstance(imagefile);
        } catch (BadElementException e) {
            throw new BuildException("Unable to open file [" + imagefile + "]", e);
        } catch (IOException e) {
            throw new BuildException("Unable to open file [" + imagefile + "]", e);
        }
        // The image's lower-left corner sits at the page origin; scaleToFit keeps its aspect
        // ratio, so when proportions differ a strip stays uncovered at the right or top.
        img.setAbsolutePosition(0, 0);
        PdfContentByte under;
        try {
            // PdfReader numbers pages from 1 to n; the same image object is rescaled before each
            // page, so pages of different sizes each get a fitted image.
            for (int i = 1; i <= n; i++) {
                img.scaleToFit(reader.getPageSize(i).getWidth(), reader.getPageSize(i).getHeight());
                // Under-content is painted before the page's own content, so the page's text and
                // graphics stay on top of the image.
                under = stamp.getUnderContent(i);
                under.addImage(img);
            }
            // close writes out the stamped PDF and must finish before the move, or an incomplete
            // temp file would replace the input.
            stamp.close();
            // The original is replaced by the stamped copy: the temp file is moved into its place,
            // and the input stays when that fails.
            Files.move(new File(tempfile).toPath(), new File(inputfile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Any failure while stamping, closing or moving ends the build.
            throw new BuildException("Unable to save watermarked file", e);
        }

    }

}
