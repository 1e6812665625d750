package com.galveto.outputgenerator.utils;

/**
 * This class will resolve mime types for content resources and the corresponding extension to the file type.
 * 
 */
public class MimeTypeResolver {

  /**
   * Returns the extension to be used based on the given mime type.
   * 
   * @param mimetype mime type string.
   * @return the extension to be used.
   */
  public static String getExtensionFromMimetype(String mimetype) {
    // Matching ignores case, and a null mimetype throws NullPointerException.
    if (mimetype.equalsIgnoreCase("image/jpeg")) {
      return "jpg";
    } else if (mimetype.equalsIgnoreCase("image/gif")) {
      return "gif";
    } else if (mimetype.equalsIgnoreCase("image/tiff")) {
      return "tif";
    } else if (mimetype.equalsIgnoreCase("image/png")) {
      return "png";
    } else if (mimetype.equalsIgnoreCase("image/bmp")) {
      return "bmp";
    } else if (mimetype.equalsIgnoreCase("image/svg+xml")) {
      return "svg";
    }
    // Any other type, including one with parameters such as a charset, gives an empty string.
    return "";
  }
}
