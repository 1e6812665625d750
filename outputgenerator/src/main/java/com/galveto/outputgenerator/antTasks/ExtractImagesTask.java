package com.galveto.outputgenerator.antTasks;

import com.galveto.outputgenerator.utils.DocumentBuilderFactory;
import com.galveto.utils.compress.ZipManager;
import com.galveto.utils.io.CMSFilenameUtils;
import com.galveto.utils.io.FileSystemHelper;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.transform.TransformerException;

import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.MutableLayoutContext;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.context.Parameter;
import net.sourceforge.jeuclid.context.typewrapper.TypeWrapper;
import net.sourceforge.jeuclid.converter.Converter;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * For each file below indir with the requested extension, reads the sibling .indexedcontent and
 * .zip files and extracts the chosen format. Where the image mime matches an equation, MathML or
 * SVG content is converted to PNG in place.
 */
public class ExtractImagesTask extends Task
{
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(ExtractImagesTask.class);
	
	/**
	 * Different supported equation types converted to png file (default, mathml, svg, ...) 
	 */
	private enum EquationType
	{
		NONE, MATHML, SVG
	}
	
	/**
	 * Inner class use to store equation parameters found in the Ant script file
	 */
	public class Equation
	{
		private final EquationType equationType = EquationType.NONE;

		public String mime = "";
		public EquationType type = EquationType.NONE;
		public float ratio = 1;
		public List<Param> params = new ArrayList<Param>();

		public Equation getEquation()
		{
			return this;
		}

		public void setMime(String p_mime) throws Exception
		{
			mime = p_mime;
			// Lowercased to match the lowercase keys. An unknown mime is logged and leaves type NONE,
			// so no conversion runs, and a null p_mime throws NullPointerException.
			type = supportedMimeType.get(p_mime.toLowerCase());

			if (type == null)
			{
				logger.error("Unsupported mime type (" + p_mime + ") for equation. Valid values are: " + supportedMimeType.toString());
				type = EquationType.NONE;
			}
		}

		public void setRatio(float p_ratio)
		{
			ratio = p_ratio;
		}

		public Param createParam()
		{
			Param param = new Param();
			params.add(param);
			return param;
		}
	}

	/**
	 * Class that holds parameter for equation generation
	 */
	public class Param
	{
		public String name = "";
		public String value = "";

		public Param getParam()
		{
			return this;
		}

		public void setName(String p_name)
		{
			name = p_name;
		}

		public void setValue(String p_value)
		{
			value = p_value;
		}
	}

	/**
	 * Contains all the equations.
	 */
	private List<Equation> equations = new ArrayList<Equation>();

	/**
	 * Return method to create new instance of an equation object
	 * 
	 * @return an Equation.
	 */
	public Equation createEquation()
	{
		Equation equation = new Equation();
		equations.add(equation);
		return equation;
	}
	
	/**
	 * Data structure that hold all possible mime type to produce image files (ex: Mathml, svg, ...)
	 */
	private Hashtable<String, EquationType> supportedMimeType = 
		new Hashtable<String, EquationType>()
		{
			{
				// Keys are always lowercase
				put("application/mathml+xml".toLowerCase(), EquationType.MATHML);
				put("image/svg+xml".toLowerCase(), EquationType.SVG);
			}
		};
	
	/**
	 * Directory to look for extracted image source files
	 */
	private String indir = null;

	/**
	 * Which image type is requested (Full Size Resolution, Medium Resolution, .. )
	 */
	private String type = "default";
	
	/**
	 * Specifies the file extension that will be look for
	 */
	private String extension = ".image";

	private static final String UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String lowercase = "abcdefghijklmnopqrstuvwxyz";

	/**
	 * Default constructor
	 */
	public ExtractImagesTask()
	{
	}

	/**
	 * Set the indir attribute used by this task.
	 * 
	 * @param p_indir
	 *          the directory into which files are to be unzipped
	 */
	public void setIndir(String p_indir)
	{
		indir = p_indir;
	}
	
	/**
	 * Set the type of image wanted in this task.
	 * 
	 * @param p_type Type must be valid formatname unless using default
	 */
	public void setType(String p_type)
	{
		// Lowercased because the XPath queries lowercase formatname with translate before
		// comparing it to this value. A null value throws NullPointerException.
		type = p_type.toLowerCase();
	}
	
	/**
	 * Method use to specify a file extension other than the .image default value
	 * @param p_extension File extension to analyse
	 */
	public void setExtension(String p_extension)
	{
		extension = p_extension;
	}

	/**
	 * Execute this task
	 */
	public void execute()
	{
		logger.debug("Executing Extract images task.");

		// indir has no default, so it must be set. Every regular file below it is listed, at any
		// depth.
		List<File> files = visitAllFiles(new File(indir));
	
		for (File file : files)
		{
			// Making sure we only analyse the requested extension
			if (!file.getName().endsWith(extension))
				continue;
			
			String name = file.getName();
			logger.debug("Processing " + name);
			// path is everything before the first occurrence of the name and keeps its trailing
			// separator. For example, "/in/a/x.image" gives path "/in/a/" and noext "x".
			String path = file.getPath().substring(0, file.getPath().indexOf(name));
			String noext = name.substring(0, name.indexOf(extension));
			Document dom;
			String format;
			String id;
			// open indexed content
			try
			{
				// Each image needs noext + ".indexedcontent" and noext + ".zip" beside it.
				dom = new DocumentBuilderFactory().parseFile(path + File.separator + noext + ".indexedcontent");
				format = null;
				id = null;
			} catch (Exception e)
			{
				throw new BuildException("Invalid XML file, a non xml / text file is present on the hard disk.\n" + e.getMessage());
			}

			try
			{
				id = XPathAPI.selectSingleNode(dom, "//@id").getNodeValue();
				// Lowercased so it compares equal to the lowercased formatname in the mime-type
				// query below.
				format = XPathAPI.selectSingleNode(dom, "//defaultformatname").getFirstChild().getNodeValue().toLowerCase();
				// If a specific type was requested
				if (type.compareToIgnoreCase("default") != 0)
				{
					Node formatNode = XPathAPI.selectSingleNode(dom,
							"//formatname[translate(text(),'" + UPPERCASE + "', '" + lowercase + "') = '" + type + "']");
					// A requested type that the image does not list falls back to the default
					// format with a warning rather than failing.
					if (formatNode != null)
					{
						logger.debug("Using user provided image type [" + type + "]");
						format = type;
					} else
					{
						logger.warn("Image type [" + type + "] not found. Using default instead.");
					}
				}
				// The mime-type of the chosen format decides below whether a conversion runs.
				String mimetype = XPathAPI.selectSingleNode(dom, "//imageinfo[translate(formatname,'" + UPPERCASE + "', '" + lowercase + "')='" + format + "']/mime-type").getTextContent();

				// create the file to uncompress
				String wildcard = CMSFilenameUtils.getInternalBaseFileName(noext);
				// For base name B and format "hires", the entry pattern is "B_hires".
				wildcard = wildcard + "_" + format;

				ZipManager zm = new ZipManager();
				// The zip is read into memory once, so each uncompress call gets a fresh stream
				// over the same bytes.
				byte[] bytes = FileSystemHelper.readbytes(new File(path + File.separator + noext + ".zip"));
				String out = zm.uncompress(new ByteArrayInputStream(bytes), wildcard, path, name);
				// This is used only to uncompress ALL includes
				zm.uncompressAll(new ByteArrayInputStream(bytes), wildcard + "_", path);
				
				// Check requested mime type
				boolean foundOneMatch = false;
				// Only the first equation whose mime matches, ignoring case, is applied. Later
				// equations with the same mime are ignored.
				for (int i = 0; ((i < equations.size()) && (foundOneMatch == false)); i++)
				{
					if( mimetype.equalsIgnoreCase(equations.get(i).mime) ) {
						foundOneMatch = true;
						switch (equations.get(i).type)
						{
							case MATHML:
								convertMathMLToPng (equations.get(i), path, noext);
								break;
							case SVG:
								convertSVGToPng (equations.get(i), path, noext);
								break;
							default:
								break;
						}
					}
				}

				logger.debug("Image extracted to '" + out + "'.");
			} catch (TransformerException e)
			{
				throw new BuildException("Unable to retrieve default format name from provided indexed content file [" + path + File.separator + noext
						+ ".indexedcontent" + "]");
			} catch (IOException e)
			{
				throw new BuildException("Unable to read zip file from disk [" + path + File.separator + noext + ".zip" + "]");
			}
		}
		files.clear();
	}

	/**
	 * Goal of the method is to convert a .image file containing MathML to a PNG file
	 * 
	 * @param equation All the parameters requested for image creation
	 * @param path_to_file Path to the file to work on
	 * @param name_of_file File name
	 */
	private void convertMathMLToPng(Equation equation, String path_to_file, String name_of_file)
	{
		File imageFile = new File (path_to_file + File.separator + name_of_file + extension);
		File mathmlFile = new File (path_to_file + File.separator + name_of_file + ".mml");
		// The source is moved to .mml so the PNG can take the original image name. If conversion
		// fails, the content stays under the .mml name and no image file remains.
		imageFile.renameTo(mathmlFile);
		logger.info("The image file is actually a MATHML file and will be converted. Moving " + imageFile.getName() + " to " + mathmlFile.getName());
		
		Document doc = null;
		try
		{
			logger.debug("Converting " + mathmlFile.getName() + " to a png file");
			doc = MathMLParserSupport.parseFile(mathmlFile);
			logger.debug("Document parsed and ready for conversion.");
			// Defining conversion parameters
			MutableLayoutContext params = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
			// FIXME: Font size hard coded to 20 ? 
			logger.info("Parameter ratio = " + equation.ratio);
			params.setParameter(Parameter.MATHSIZE, 20 * equation.ratio);
			params.setParameter(Parameter.DEBUG, false);

			// Adding all additional parameters (name and values) to the equation if any
			for (int i = 0; i < equation.params.size(); i++)
			{
				logger.info("Parameter " + equation.params.get(i).name + " = " + equation.params.get(i).value);
				// Parameter.valueOf throws for an unsupported parameter name
				try
				{
					// valueOf is case-sensitive and throws for an unknown name. That, and an
					// unparsable value, are caught below and only logged, so the remaining
					// parameters still apply.
					TypeWrapper tw = Parameter.valueOf(equation.params.get(i).name).getTypeWrapper();
					if (tw.getValueType().getSimpleName().equalsIgnoreCase("Float"))
					{
						params.setParameter(Parameter.valueOf(equation.params.get(i).name), new Float(equation.params.get(i).value));
					} else if (tw.getValueType().getSimpleName().equalsIgnoreCase("Boolean"))
					{
						params.setParameter(Parameter.valueOf(equation.params.get(i).name), new Boolean(equation.params.get(i).value));
					} else if (tw.getValueType().getSimpleName().equalsIgnoreCase("Integer"))
					{
						params.setParameter(Parameter.valueOf(equation.params.get(i).name), new Integer(equation.params.get(i).value));
					} else if (tw.getValueType().getSimpleName().equalsIgnoreCase("Color"))
					{
						// Accepts forms such as "#FF0000", "0xFF0000" or a plain decimal number.
						Color c = Color.decode(equation.params.get(i).value);
						params.setParameter(Parameter.valueOf(equation.params.get(i).name), c);
					} else if (tw.getValueType().getSimpleName().equalsIgnoreCase("List"))
					{
						// A list parameter is set with the single given value
						params.setParameter(Parameter.valueOf(equation.params.get(i).name), new String[]
						{ equation.params.get(i).value });
					} else
					{
						logger.info("Unsupported paramater specified [" + equation.params.get(i).name + "] for equation mime [" + equation.mime + "]");
					}
				} catch (Exception e)
				{
					logger.error("Invalid paramater specified [" + equation.params.get(i).name + "] for equation mime [" + equation.mime + "]");
				}
			}

			// Finally creating the actual PNG file using all the previous parameters
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try
			{
				// The PNG is built in memory first, so the .image file is written only after
				// conversion completes. The .mml file is deleted only after that write.
				Converter.getInstance().convert(doc, byteArrayOutputStream, "image/png", params);
				byteArrayOutputStream.close();
				logger.debug("Writing output to image file " + imageFile.getName());
				FileSystemHelper.writebytes(byteArrayOutputStream.toByteArray(), imageFile);
				mathmlFile.delete();
			} catch (IOException e)
			{
				logger.error("Unable to create image file, conversion or write failed. " + e.toString(), e);
			}
		} catch (SAXException e)
		{
			logger.error("Unable to parse image document model from provided CMS image file. [" + name_of_file + "] " + e.toString(), e);
		} catch (IOException e)
		{
			logger.error("Unable to read provided [" + name_of_file + "] image file, cannot create document model. " + e.toString(), e);
		}
	}
	
	/**
	 * Converts a .image file containing SVG to a PNG file
	 * 
	 * @param equation All the parameters requested for image creation
	 * @param path_to_file Path to the file to work on
	 * @param name_of_file File name
	 */
	private void convertSVGToPng(Equation equation, String path_to_file, String name_of_file)
	{
		File imageFile = new File (path_to_file + File.separator + name_of_file + extension);
		File svgFile = new File (path_to_file + File.separator + name_of_file + ".svg");
		// As with MathML, the source is moved to .svg so the PNG reuses the image name. If
		// transcoding fails, the content stays under the .svg name.
		imageFile.renameTo(svgFile);
		logger.info("The image file is actually a SVG file and will be converted. Moving " + imageFile.getName() + " to " + svgFile.getName());
		
		logger.info("Parameter ratio = " + equation.ratio);
		PNGTranscoder lTranscoder = new PNGTranscoder();
		// Adding all additional parameters (name and values) to the equation if any
		for (int i = 0; i < equation.params.size(); i++)
		{
			logger.info("Parameter " + equation.params.get(i).name + " = " + equation.params.get(i).value);
			// Only KEY_WIDTH and KEY_HEIGHT are recognised, ignoring case. A non-numeric value
			// throws NumberFormatException here, outside the try below, so it ends the task.
			if(equation.params.get(i).name.equalsIgnoreCase("KEY_WIDTH")) {
				lTranscoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, new Float(equation.params.get(i).value));
			} else if (equation.params.get(i).name.equalsIgnoreCase("KEY_HEIGHT")) {
				lTranscoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, new Float(equation.params.get(i).value));
			}else {
				logger.info("Unsupported paramater specified [" + equation.params.get(i).name + "] for equation mime [" + equation.mime + "]");
			}
		}
		
		try
		{
		    TranscoderInput  lInput  = new TranscoderInput( new FileInputStream( svgFile ));
		    // Setting the URI lets relative references inside the SVG resolve against the file's
		    // own directory.
		    lInput.setURI(svgFile.toURI().toString());
			// output file
		    OutputStream lOutputStream = new FileOutputStream( imageFile );
		    TranscoderOutput lOutput = new TranscoderOutput(lOutputStream);

		    // Save the image.
		    lTranscoder.transcode(lInput, lOutput);

		    // Flush and close the streams.
		    lOutputStream.close();
		    lInput.getInputStream().close();
		    
		    // Delete the original SVG file
		    svgFile.delete();
			logger.debug("Output done to image file " + imageFile.getName());
		} catch (TranscoderException e)
		{
			logger.error("Unable to transcode the input file " + e.toString(), e);
		} catch (FileNotFoundException e)
		{
			logger.error("Unable to the read the input file [" + svgFile.getAbsolutePath() + "] "+"or write the output file ["
					+ imageFile.getAbsolutePath() + "] " + e.toString(), e);
		} catch (Exception e)
		{
			logger.error("Unknown error " + e.toString(), e);
		}
	} 

	/**
	 * Look for files in dir and expands directories
	 * 
	 * @param p_dir Directory to look for
	 * @return the list of files
	 */
	public List<File> visitAllFiles(File p_dir)
	{
		ArrayList<File> list = new ArrayList<File>();
		// A path that is not a directory, including one that does not exist, comes back as a
		// one-element list.
		if (p_dir.isDirectory())
		{
			String[] children = p_dir.list();
			for (int i = 0; i < children.length; i++)
			{
				List<File> childFiles = visitAllFiles (new File(p_dir, children[i]));
				if (childFiles != null)
					list.addAll(childFiles);
			}
			return list;
		} else
		{
			list.add(p_dir);
			return list;
		}
	}

	public static void main(String[] args)
	{
		// Runs the extract_HiRes_images target of a local build file outside a normal build.
		Project ant = new Project();
		ant.init();
		try
		{
			File file = new File("C:\\OutputGenerators\\Sample-Generator\\data\\commontargets.xml");
			ant.setProperty("ant.file", file.getAbsolutePath());
			ProjectHelper.configureProject(ant, file);
			ant.executeTarget("extract_HiRes_images");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
