/*
 * Serializable converter contract: an init step and a file-to-file convert, both allowed to throw.
 */
package com.almevio.km.common.utils.converter.pdf;

import java.io.File;
import java.io.Serializable;

public interface Converter extends Serializable
{
  public void init()
    throws Exception;

  public void convert(File inputFile, File outputFile)
    throws Exception;
}
