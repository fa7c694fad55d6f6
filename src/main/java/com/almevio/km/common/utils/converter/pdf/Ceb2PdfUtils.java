/*
 * Converts sourceFile to aimFile by launching a bundled ceb2pdf executable and waiting for it;
 * exceptions are printed, not thrown.
 */
package com.almevio.km.common.utils.converter.pdf;

import com.almevio.km.common.constant.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class Ceb2PdfUtils
{
  public static void ceb2Pdf(String sourceFile, String aimFile)
  {
    try
    {
      String context = Environment.getInstance().getRealPath("");

      String arch = System.getProperty("os.arch");

      String ceb2PdfExePath = null;
      // An os.arch containing "64", such as amd64, selects the 64-bit executable.
      if (arch.contains("64"))
        ceb2PdfExePath = context + "\\ceb2pdf\\64\\ceb2pdf.exe";
      else {
        ceb2PdfExePath = context + "\\ceb2pdf\\32\\ceb2pdf.exe";
      }
      String[] command = new String[] { ceb2PdfExePath, sourceFile, aimFile };

      // aimFile needs a backslash separator; otherwise substring(0, -1) throws and the catch
      // prints it.
      String aimFolderPath = aimFile.substring(0, aimFile.lastIndexOf("\\"));

      File aimFolder = new File(aimFolderPath);

      if (!(aimFolder.exists())) {
        aimFolder.mkdirs();
      }

      Runtime runtime = Runtime.getRuntime();
      Process process = runtime.exec(command);
      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

      // Reads one output line, closes the stream, then waitFor blocks until the process exits.
      br.readLine();
      br.close();
      process.waitFor();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
