/*
 * Writes XML through xmltask's formatted writer with an indent step of four, removing the
 * ditaarch:DITAArchVersion, domains and class attributes from each element.
 */
package com.galveto.outputgenerator.utils.xmltask;

import com.oopsconsultancy.xmltask.output.FormattedDataWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class DitaOutputter extends FormattedDataWriter {
   
   private static final Integer INDENT = 4;

   public DitaOutputter () {
      super();
      setIndentStep(INDENT);
   }

   // Removes unnecessary attributes
   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      // The attributes are copied so they can be edited; getIndex matches on qualified name only.
      AttributesImpl newAtts = new AttributesImpl(atts);
      int i = newAtts.getIndex("ditaarch:DITAArchVersion");
      if (i > -1) {
         newAtts.removeAttribute(i);
      }

      // Each index is looked up again because removeAttribute shifts the later attributes down.
      i = newAtts.getIndex("domains");
      if (i > -1) {
         newAtts.removeAttribute(i);
      }
      
      i = newAtts.getIndex("class");
      if (i > -1) {
          newAtts.removeAttribute(i);
      }
      
      super.startElement(uri, localName, qName, newAtts);
   }
   
}
