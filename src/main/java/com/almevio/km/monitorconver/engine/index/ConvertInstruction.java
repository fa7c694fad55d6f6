/*
 * Converts one document to PDF according to its file suffix, then writes a reduced copy of that
 * PDF next to it. It runs as a queued Instruction, so run just calls exec. Office and CAD formats
 * go through the Aspose-based converter and a PDF source is copied as is. After a conversion both
 * the source and the PDF may be encrypted, and any failure deletes the output PDF.
 */
package com.almevio.km.monitorconver.engine.index;

import cn.hutool.core.io.FileUtil;
import cn.myapps.util.FileEncryptAndDecrypt;

import com.almevio.km.common.utils.Instruction.Instruction;
import com.almevio.km.common.utils.ItextPdfTool;
import com.almevio.km.common.utils.converter.pdf.PdfConverterUtilByAspose;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ConvertInstruction implements Instruction {

	private String suffix;

	private String sourcePath;

	private String pdfPath;

	public ConvertInstruction(String suffix, String sourcePath, String pdfPath) {
		this.suffix = suffix;
		this.sourcePath = sourcePath;
		this.pdfPath = pdfPath;
	}

	@Override
	public void run() {
		exec();
	}

	public void exec() {
		try {
			PdfConverterUtilByAspose asposeUtil = new PdfConverterUtilByAspose();
			// Lower-casing lets "DOCX" match; a suffix in none of the lists skips conversion and
			// encryption but still reaches the reduction step.
			suffix = suffix.toLowerCase();
			if (suffix.equals("doc") || suffix.equals("docx") || suffix.equals("wps") || suffix.equals("html")
					|| suffix.equals("htm") || suffix.equals("rtf") || suffix.equals("txt")) {
				asposeUtil.doc2pdf(sourcePath, pdfPath);
				encrypt();
			} else if (suffix.equals("xls") || suffix.equals("xlsx") || suffix.equals("et")) {
				asposeUtil.excel2pdf(sourcePath, pdfPath);
				encrypt();
			} else if (suffix.equals("ppt") || suffix.equals("pptx") || suffix.equals("dps") || suffix.equals("pot")
					|| suffix.equals("pps")) {
				asposeUtil.ppt2pdf(sourcePath, pdfPath);
				encrypt();
			} else if (suffix.equals("dwg") || suffix.equals("dwt") || suffix.equals("dws") || suffix.equals("dxf")) {
				asposeUtil.cad2pdf(sourcePath, pdfPath);
				encrypt();
			} else if (suffix.equals("pdf")) {
				this.pdf2Pdf(sourcePath, pdfPath);
				encrypt();
			}
			// Each ".pdf" in the path is replaced, so "/out/a.pdf" becomes "/out/a.min.pdf".
			String minPdfPath = pdfPath.replace(".pdf", ".min.pdf");
			ItextPdfTool.manipulatePdf(pdfPath, minPdfPath);
		} catch (Exception e) {
			e.printStackTrace();
			// Deleting the output keeps a failed run from leaving a partial PDF behind.
			FileUtil.del(pdfPath);
		}
	}

	private void encrypt() throws Exception {
		// Runs only when the shared flag equals the string "true", and then encrypts both the
		// source and the PDF.
		if (FileEncryptAndDecrypt.encryption.equals(String.valueOf(Boolean.TRUE))) {
			FileEncryptAndDecrypt.encrypt(this.sourcePath);
			FileEncryptAndDecrypt.encrypt(this.pdfPath);
		}
	}

	/**
	 * pdf到pdf重新生成
	 *
	 * @param inputFilePath
	 * @param outputFilePath
	 * @throws Exception
	 */
	private void pdf2Pdf(String inputFilePath, String outputFilePath) throws Exception {
		File inputFile = new File(inputFilePath);
		File outputFile = new File(outputFilePath);
		FileInputStream ins = new FileInputStream(inputFile);
		FileOutputStream out = new FileOutputStream(outputFile);
		byte[] b = new byte[1024];
		int n = 0;
		// Copies 1024 bytes at a time until read returns -1.
		while ((n = ins.read(b)) != -1) {
			out.write(b, 0, n);
		}
		ins.close();
		out.close();
	}

}
