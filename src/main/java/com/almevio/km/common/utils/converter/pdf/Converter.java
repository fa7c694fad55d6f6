package com.almevio.km.common.utils.converter.pdf;

import java.io.File;
import java.io.Serializable;

public abstract interface Converter extends Serializable
{
  public abstract void init()
    throws Exception;

  public abstract void convert(File inputFile, File outputFile)
    throws Exception;
}
