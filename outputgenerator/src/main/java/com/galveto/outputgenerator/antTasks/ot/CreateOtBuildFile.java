/*
 * Ant task that turns an XML build template into a build file. Every <property> in the template
 * that has a name attribute must match a nested param with a non-empty value, and that value
 * replaces the property's location or value attribute. Each param with no matching property is
 * appended as a new <property name value> under the first <ant> element. execute checks both
 * attributes, deletes any existing build file, parses the template, fills and adds properties,
 * then writes the DOM as UTF-8 to the build file path. Every failure ends as a BuildException.
 */
package com.galveto.outputgenerator.antTasks.ot;

import com.galveto.utils.xml.DOMHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Parameter;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CreateOtBuildFile extends Task
{
	private String templatePath = null;
	private String buildFilePath = null;
	/**
	 * Filled by createParam, which Ant calls once for each nested param element, in script order.
	 */
	private Vector<Parameter> parameters = new Vector<Parameter>();
	
	public void setTemplate(String value)
	{
		this.templatePath = value;
	}
	
	public void setBuildFile(String value)
	{
		this.buildFilePath = value;
	}

	/**
	 * Hands Ant an empty Parameter that is already in the list, so Ant fills its name and value
	 * afterwards.
	 */
	public Parameter createParam()
	{
		Parameter param = new Parameter();
	    this.parameters.add(param);
	    return param;
	}

	@Override
	public void execute()
	{
		log("Creating build file \"" + this.buildFilePath + "\" from template \"" + this.templatePath +"\"");

		if (this.templatePath == null || this.buildFilePath == null)
		{
			throw new BuildException("Attributes \"template\" and \"buildfile\" must be specified");
		}
		
		File templateFile = new File(this.templatePath);
		if (!templateFile.isFile())
		{
			throw new BuildException("Template file \"" + this.templatePath + "\" does not exist");
		}
		
		File buildFile = new File(this.buildFilePath);
		if (buildFile.isFile())
		{
			log("Deleting previous build file \"" + buildFile.getAbsolutePath() + "\"");
			// The old file is deleted before the template is parsed, so a template that fails to
			// load leaves no build file at all.
			buildFile.delete();
		}
		
		Document template = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			template = builder.parse(templateFile);
		}
		catch (Exception ex)
		{
			throw new BuildException("Could not load build template", ex);
		}
		
		// add properties to document
		try
		{
			// selectSingleNode returns the first <ant> in document order, and new properties are
			// appended there.
			Node ant = XPathAPI.selectSingleNode(template, "//ant");
			if (ant == null)
			{
				throw new BuildException("Template must contain an element <ant>");
			}
			
			// parse template for predefined properties and set values
			NodeList properties = XPathAPI.selectNodeList(template, "//property[@name]");
			int len = properties.getLength();
			for (int i=0; i<len; ++i)
			{
				Element property = (Element)properties.item(i);
				Parameter param = this.getParam(property.getAttribute("name"));
				// A predefined property with no param, or with a param whose value is null or
				// empty, stops the build.
				if (param == null || param.getValue() == null || param.getValue().length() <= 0)
				{
					throw new BuildException("Property \"" + property.getAttribute("name") + " must be specified");
				}
				else if (property.hasAttribute("location"))
				{
					// location is checked first, so a property that has both attributes only gets
					// location updated, and one with neither is left unchanged. For example,
					// <property name="out" location="build"/> with param out=/tmp/x becomes
					// location="/tmp/x".
					property.setAttribute("location", param.getValue());
				}
				else if (property.hasAttribute("value"))
				{
					property.setAttribute("value", param.getValue());
				}
			}

			
			// Each appended property is visible to the next query, so a second param with the same
			// name finds it and is skipped; the first param's value wins.
			for (Parameter param : parameters)
			{
				// test if property already exists (was handled above)
				if (XPathAPI.selectSingleNode(template, "//property[@name='" + param.getName() + "']") == null)
				{
					Element property = template.createElement("property");
					property.setAttribute("name", param.getName());
					property.setAttribute("value", param.getValue());
					ant.appendChild(property);
				}
			}
		}
		catch (BuildException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new BuildException("Error adding properties to template", ex);
		}
		
		// save document
		try
		{
			FileOutputStream saveTo = new FileOutputStream(buildFile);
			try
			{
				// The finally block closes the stream even when serializing or writing throws.
				saveTo.write(DOMHelper.asByteArray(template, null, null, "UTF-8"));
			}
			finally
			{
				saveTo.close();
			}
		}
		catch (Exception ex)
		{
			throw new BuildException("Could not save build file", ex);
		}
		
		log("Build file \"" + this.buildFilePath + "\" created");
	}
	
	/**
	 * Linear search that returns the first param with this name, or null; only the template pass
	 * calls it.
	 */
	private Parameter getParam(String name)
	{
		for (Parameter param : this.parameters)
		{
			if (param.getName().equals(name)) return param;
		}
		return null;
	}
}
