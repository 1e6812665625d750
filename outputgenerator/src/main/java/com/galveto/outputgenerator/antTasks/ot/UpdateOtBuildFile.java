/*
 * Ant task that edits an existing build file in place. For each nested param with a non-empty
 * value, the value attribute of the first <property> with that name anywhere in the document is
 * set; when no such property exists, one is created under the first <ant> element. A param with a
 * null or empty value removes that first matching property instead. The file is parsed, updated in
 * param order and written back as UTF-8 to the same path, and every failure becomes a
 * BuildException.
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

public class UpdateOtBuildFile extends Task
{
   private String buildFilePath = null;
   private Vector<Parameter> parameters = new Vector<Parameter>();
   
   public void setBuildFile(String value)
   {
      this.buildFilePath = value;
   }

   public Parameter createParam()
   {
      Parameter param = new Parameter();
       this.parameters.add(param);
       return param;
   }

   @Override
   public void execute()
   {
      log("Updating build file \"" + this.buildFilePath +"\"");

      if (this.buildFilePath == null)
      {
         throw new BuildException("Attribute \"buildfile\" must be specified");
      }
      
      File buildFile = new File(this.buildFilePath);
      if (!buildFile.isFile())
      {
         throw new BuildException("Build file \"" + this.buildFilePath + "\" does not exist");
      }
      
      Document build = null;
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         build = builder.parse(buildFile);
      }
      catch (Exception ex)
      {
         throw new BuildException("Could not load build file", ex);
      }
      
      // update properties in document
      try
      {
         Node ant = XPathAPI.selectSingleNode(build, "//ant");
         if (ant == null)
         {
            throw new BuildException("Build must contain an element <ant>");
         }
         
         // Params are applied in order. For a repeated name, a later non-empty value overwrites an
         // earlier one, and a later empty one deletes the property.
         for (Parameter param : parameters)
         {
            // The name is matched anywhere in the document, not only under <ant>.
            Element property = (Element)XPathAPI.selectSingleNode(build, "//property[@name='" + param.getName() + "']");
            if (param.getValue() != null && param.getValue().length() > 0)
            {
               if (property == null)
               {
                  property = build.createElement("property");
                  property.setAttribute("name", param.getName());
                  ant.appendChild(property);
               }
               // Only value is set, so an existing location attribute is left as it was. For
               // example, param dir=out on <property name="dir" value="in"/> gives value="out".
               property.setAttribute("value", param.getValue());
            }
            else // no value -> remove property
            {
               // Only the first match is removed, and it is detached from its own parent, which
               // need not be <ant>. With no match, nothing happens.
               if (property != null)
               {
                  property.getParentNode().removeChild(property);
               }
            }
         }
      }
      catch (BuildException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new BuildException("Error updating properties in build file", ex);
      }
      
      // save document
      try
      {
         // Overwrites the same file that was read above.
         FileOutputStream saveTo = new FileOutputStream(buildFile);
         saveTo.write(DOMHelper.asByteArray(build, null, null, "UTF-8"));
         saveTo.close();
      }
      catch (Exception ex)
      {
         throw new BuildException("Could not save build file", ex);
      }
      
      log("Build file \"" + this.buildFilePath + "\" updated");
   }
}
