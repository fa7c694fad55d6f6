/*
 * Converts a document file to PDF through a Converter; a new PdfConverter is built on every call.
 */
package com.almevio.km.common.utils.converter.pdf;

import java.io.File;

public class PdfConverterUtil
{
  public static void document2pdf(File inputFile, File outputFile)
    throws Exception
  {
    Converter converter = getPdfConverter();

    converter.convert(inputFile, outputFile);
  }

  private static Converter getPdfConverter()
  {
    return new PdfConverter();
  }
}
