/*
 * Manages files kept under an upload folder below PropertyUtil.getPath(): checking, fetching and
 * deleting files and folders, and building preview results. getPreviewFile sends images straight
 * to their stored URL and convertible types to a PDF copy in a sibling PDF folder, starting a
 * background conversion when that copy is missing and pointing at a placeholder default.pdf
 * meanwhile. Paths built from an entity URL or folder name pass through getUploadPath, which
 * rejects any that normalize outside the upload root. The CONVERTING set is shared by all threads
 * so one output PDF gets at most one running conversion.
 */
package com.almevio.km.common.utils;

import cn.myapps.common.util.PropertyUtil;
import cn.myapps.util.FileEncryptAndDecrypt;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;
import com.almevio.km.common.utils.converter.pdf.Ceb2PdfUtils;
import com.almevio.km.common.utils.converter.pdf.PdfConverterUtil;
import com.almevio.km.common.utils.converter.pdf.Tif2Pdf;
import com.almevio.km.core.file.model.FileEntity;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileUtil {

	/**
	 * 文件上传基础目录
	 */
	public  final static String UPLOAD_FOLDER_PATH="/uploads/kms"; 
	/**
	 * 文件索引上传基础目录
	 */
	public  final static String UPLOAD_FILE_INDEX_PATH="/INDEX"; 
	/**
	 * 正在后台转换的 PDF 文件路径
	 */
	private final static Set<String> CONVERTING = ConcurrentHashMap.newKeySet();

	static {
		// A failure is only printed so the class still loads; previews that point at default.pdf
		// then refer to a file that may not exist.
		try {
			createDefaultPDF();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 删除文件
	 * 
	 * @param file
	 */
	public static void delFile(FileEntity file) throws Exception {
		// Nothing happens when the file is absent, and the boolean result of delete is not
		// checked.
		String filePath = getUploadPath(UPLOAD_FOLDER_PATH+"/" + file.getUrl());
		File destFile = new File(filePath);
		if (destFile.exists()) {
			destFile.delete();
		}

	}

	/**
	 * 判断物理文件是否存在
	 * 
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static boolean isFileExist(FileEntity file) throws Exception {
		boolean flag = false;
		// exists() is also true for a directory, so a URL naming a folder reports true here.
		String filePath =  getUploadPath(UPLOAD_FOLDER_PATH+"/" + file.getUrl());
		File destFile = new File(filePath);
		if (destFile.exists()) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 获得物理文件
	 * 
	 * @param fileEntity
	 * @return
	 */
	public static File getFile(FileEntity fileEntity) throws Exception {
		File file = null;
		// Returns null when the file is missing, so callers must check before use.
		String filePath = getUploadPath(UPLOAD_FOLDER_PATH+"/" + fileEntity.getUrl());
		File destFile = new File(filePath);
		if (destFile.exists()) {
			file = destFile;
		}
		return file;
	}

	/**
	 * 得到预览文件
	 * 
	 * @param file 文件实体
	 * @return 预览文件
	 * @throws Exception
	 */
	public static Resource getPreviewFile(FileEntity file) throws Exception {

		// 获取文件类型
		String fileType = file.getType().toLowerCase();

		// 如果是图片直接预览
		if (isImgFile(fileType)) {
			// The type was lower-cased above, so "JPG" and "jpg" both take the image path.
			return getImgFile(file);
		}

		// 可转换为PDF预览的文件
		if (isPdfFile(fileType)) {
			return getPdfFile(file);
		}


		// This constructor leaves pdfFileUrl null, so callers get no URL for unsupported types.
		String message = "非可预览类型文件";
		boolean isReadable = false;
		return new Resource(message, isReadable, file);

	}

	/**
	 * 判断是否是图片文件
	 * 
	 * @param fileType
	 *            文件类型
	 * @return 是否
	 */
	private static boolean isImgFile(String fileType) {

		// Matches bare extensions only: "png" is true, ".png" or "image/png" is false.
		if ("jpg".equals(fileType) || "jpeg".equals(fileType)
				|| "png".equals(fileType) || "gif".equals(fileType)
				|| "bmp".equals(fileType)) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是可转换为pdf预览的文件
	 * 
	 * @param fileType
	 *            文件类型
	 * @return 是否
	 */
	public static boolean isPdfFile(String fileType) {
		// Lower-cases again because the method is public; a null type throws NullPointerException.
		// "pdf" is listed, so existing PDFs also get a copy under the PDF folder.
		fileType = fileType.toLowerCase();
		if ("doc".equals(fileType) 
				|| "docx".equals(fileType)
				|| "xls".equals(fileType) 
				|| "xlsx".equals(fileType)
			    || "pdf".equals(fileType) 
			    || "txt".equals(fileType) 
			    || "rtf".equals(fileType)
			    || "et".equals(fileType) 
			    || "ppt".equals(fileType) 
			    || "pptx".equals(fileType)
			    || "dps".equals(fileType) 
			    || "pot".equals(fileType) 
			    || "pps".equals(fileType)
			    || "wps".equals(fileType)
			    || "ceb".equals(fileType)
			    || "tif".equals(fileType)
			    || "dwg".equals(fileType)
			    || "dwt".equals(fileType)
			    || "dws".equals(fileType)
			    || "dxf".equals(fileType)){
			return true;
		}
		return false;
	}

	/**
	 * 获取图片文件
	 * 
	 * @param file
	 * @return
	 */
	private static Resource getImgFile(FileEntity file) {

		// 物理文件
		File physicalFile = null;
		// 物理文件路径
		String physicalFilePath = null;
		// 操作消息
		String message = null;
		// pdf文件路径
		String pdfUrl = null;
		// 是否可读取
		boolean isReadable = false;

		// 判断文件是否存在
		physicalFilePath = file.getUrl();
		// Images are served from their stored URL with no converted copy.
		physicalFile = new File(getUploadPath(UPLOAD_FOLDER_PATH+"/"
				+ physicalFilePath));

		if (physicalFile.exists()) {

			isReadable = true;
			pdfUrl = file.getUrl();

			// On success message stays null and pdfFileUrl is the URL relative to the upload
			// folder.
			return new Resource(pdfUrl, message, isReadable, file);

		} else {
			isReadable = false;
			message = "源文件已经丢失，请联系管理员";
			return new Resource(pdfUrl, message, isReadable, file);
		}

	}

	/**
	 * 获取PDF文件
	 * 
	 * @param file
	 * @return
	 */
	private static Resource getPdfFile(FileEntity file) throws Exception {

		// 物理文件
		File physicalFile = null;
		// 物理文件路径
		String physicalFilePath = null;
		// 操作消息
		String message = null;
		// pdf文件路径
		String pdfUrl = null;
		// 是否可读取
		boolean isReadable = false;

		// 判断是否已经转换过，存在
		// uploadFolder/jsp/userUpload/20120401/0441579edb5c4b628d3b40e349f3fbde/1.doc->uploadFolder/jsp/userUpload/20120401/0441579edb5c4b628d3b40e349f3fbde/PDF/1.pdf
		String filePath = file.getUrl();
		// Example: URL "a/b/1.doc" with type "doc" gives index 3, path "a/b/", name "1.doc" and
		// result "a/b/PDF/1.pdf". With no slash, index is -1, path is empty and the whole URL is
		// the name.
		int index = filePath.lastIndexOf("/");
		String path = filePath.substring(0, index + 1);
		String name = filePath.substring(index + 1);
		// replace swaps every occurrence of the type in the name, so "doc.doc" becomes "pdf.pdf",
		// and it matches only when the type has the same case as the name.
		physicalFilePath = path + "PDF/" + name.replace(file.getType(), "pdf");
		// Throws IllegalArgumentException if the URL climbs out of the upload folder, for example
		// through "..".
		String physicalPath = getUploadPath(UPLOAD_FOLDER_PATH+"/" + physicalFilePath);
		physicalFile = new File(physicalPath);
		

		// 判断是否是加密文件，如果是则使用FileEncryptAndDecrypt处理后返回的文件路径
		if (FileEncryptAndDecrypt.isEncrypt(physicalPath)) {
			// From here on the existence and length checks apply to the path returned by
			// FileEncryptAndDecrypt.encrypt, not the plain PDF path.
			physicalFile = new File(
					FileEncryptAndDecrypt.encrypt(physicalPath));
		}

		// Only a non-empty regular file counts as a finished conversion.
		if (physicalFile.exists() && physicalFile.isFile()
				&& physicalFile.length() != 0L) { // 如果存在该文件则直接返回
			isReadable = true;
			pdfUrl = physicalFilePath;
			return new Resource(pdfUrl, message, isReadable, file);
		} else if (physicalFile.exists() && physicalFile.isFile()
				&& physicalFile.length() == 0) { // 文件存在但为空，说明正在转换
			message = "文件正在转换中";
			isReadable = false;
			String defaultPdfUrl = "default.pdf";
			return new Resource(defaultPdfUrl, message, isReadable, file);
		} else { // 否则在后台线程中进行转换
			// Checks the source, not the PDF; a missing source yields a result with no URL.
			if (!isFileExist(file)) {
				message = "源文件已经丢失，请联系管理员";
				isReadable = false;
				return new Resource(message, isReadable, file);
			} else {
				// Copied into final locals so the anonymous Runnable can capture them.
				final File outputFile = physicalFile;
				final File inputFile = FileUtil.getFile(file);
				final String fileType = file.getType().toLowerCase();
				// 同一 PDF 已在转换时不再另起线程
				if (CONVERTING.add(outputFile.getPath())) new Thread(new Runnable() {
					public void run() {
						try {
							// Uses the lower-cased type: "ceb" and "tif" have their own
							// converters, and every other listed type, "pdf" included, goes to
							// PdfConverterUtil.document2pdf.
							if(fileType.equals("ceb")){
								Ceb2PdfUtils.ceb2Pdf(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
							}else if(fileType.equals("tif")){
								Tif2Pdf.convert(inputFile.getAbsolutePath(), outputFile.getAbsolutePath());
							}else{
								PdfConverterUtil.document2pdf(inputFile,  outputFile);
							}

						} catch (Exception e) {
							// Errors are only printed; the caller has already returned, and a
							// later preview starts a new conversion if no non-empty PDF exists by
							// then.
							e.printStackTrace();
						} finally {
							// Removing the key even after a failure lets the next request start a
							// new thread for this output.
							CONVERTING.remove(outputFile.getPath());
						}
					}
				}).start();

				// Returns at once without waiting for the thread, whether or not a new one was
				// started; "default.pdf" is relative to the upload folder, where the static
				// initializer writes it.
				message = "文件正在转换中";
				isReadable = false;
				String defaultPdfUrl = "default.pdf";
				return new Resource(defaultPdfUrl, message, isReadable, file);
			}


		}



	}

	/**
	 * 创建一个文件夹
	 * 
	 * @param folderName
	 *            文件夹名称
	 * @throws Exception
	 */
	public static void createFolder(String folderName) throws Exception {

		// mkdirs also creates missing parents, and its result is not checked.
		String path = getUploadPath(UPLOAD_FOLDER_PATH+"/" + folderName);
		try {

			File file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdirs();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}
	
	/**
	 * 判断文件夹是否存在
	 * 
	 * @param folderName
	 *            文件夹名称
	 * @throws Exception
	 */
	public static Boolean isFolderExist(String folderName) throws Exception {

		// True only for an existing directory; a plain file of the same name gives false.
		Boolean isExist=false;
		String path = getUploadPath(UPLOAD_FOLDER_PATH+"/" + folderName);
		try {

			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				isExist=true;
			}
			return isExist;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}




	/**
	 * 删除文件夹
	 * 
	 * @param folderName
	 *            上传目录下的文件夹名称
	 * @throws Exception
	 */
	public static void delFolder(String folderName) throws Exception {
		try {
			String path = getUploadPath(UPLOAD_FOLDER_PATH+"/" + folderName);
			File file = new File(path);
			if (file.exists() && file.isDirectory()) {
				// The contents are removed first because File.delete removes a directory only when
				// it is empty.
				delAllFile(path);
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path
	 *            文件夹完整绝对路径
	 * @throws Exception 
	 */
	public static void delAllFile(String path) throws Exception {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return;
			}
			if (!file.isDirectory()) {
				return;
			}
			String[] tempList = file.list();
			File temp = null;
			for (int i = 0; i < tempList.length; i++) {
				// Avoids a doubled separator: "/x/" gives "/x/a", and "/x" gives "/x" + separator
				// + "a".
				if (path.endsWith(File.separator)) {
					temp = new File(path + tempList[i]);
				} else {
					temp = new File(path + File.separator + tempList[i]);
				}
				if (temp.isFile()) {
					temp.delete();
				}
				if (temp.isDirectory()) {
					// Recurses depth-first, so each subfolder is empty by the time it is deleted.
					delAllFile(path + "/" + tempList[i]);// 删除文件夹里面的文件
					temp.delete();// 再删除空文件夹
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 创建默认PDF文件
	 */
	private static void createDefaultPDF() throws Exception {

		// An existing default.pdf is kept, so the placeholder is written only on the first load
		// that finds none.
		String defaultPDFurl =getUploadPath(UPLOAD_FOLDER_PATH+"/default.pdf");
		File file = new File(defaultPDFurl);
		if (file.exists()) {
			return;
		}
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document,
				new FileOutputStream(defaultPDFurl));
		document.open();

		// A CJK font is needed to render the Chinese message, and creating it fails if iText's
		// Asian font resources are not on the classpath.
		BaseFont bfChinese = BaseFont.createFont("STSong-Light",
				"UniGB-UCS2-H", false);
		Font blueFont = new Font(bfChinese);
		// The message is drawn in red at size 25.
		blueFont.setColor(Color.RED);
		blueFont.setSize(25);
		Paragraph paragraphBlue = new Paragraph("文件正在转换中,暂时无法预览，请稍后打开",
				blueFont);
		document.add(paragraphBlue);
		// The document is closed before the writer so its content is flushed to the file.
		document.close();
		writer.close();
	}
	private static String getUploadPath(String path) {
		// The check runs on the normalized absolute form, but the raw joined string is returned.
		// Example: "/uploads/kms/a/1.doc" passes, while "/uploads/kms/../x" normalizes outside the
		// base and throws.
		String realPath = PropertyUtil.getPath() + File.separator + path;
		Path base = Paths.get(PropertyUtil.getPath() + File.separator + UPLOAD_FOLDER_PATH)
				.toAbsolutePath().normalize();
		Path target = Paths.get(realPath).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements, so a sibling such as "/uploads/kmsx" fails
		// while the base folder itself passes.
		if (!target.startsWith(base)) {
			throw new IllegalArgumentException("Path is outside the upload folder: " + path);
		}
		return realPath;

	}

	/**
	 * 路径规范化后须在 folder 之内, 否则拒绝; 返回原路径
	 */
	public static String inFolder(String folder, String path) {
		// Same element-wise check as getUploadPath against any folder; the path comes back
		// unchanged, not normalized.
		if (!Paths.get(path).toAbsolutePath().normalize().startsWith(Paths.get(folder).toAbsolutePath().normalize())) {
			throw new IllegalArgumentException("Path is outside the folder: " + path);
		}
		return path;
	}

	/**
	 * 获取预览文件成功或失败结果类
	 */
	public static class Resource {
		/** PDF文件地址 */
		private String pdfFileUrl;
		/** 操作消息 */
		private String message;
		/** 是否可读取 */
		private boolean readable;

		/**
		 * The entity the preview was requested for, returned with every result.
		 */
		private FileEntity fileEntity;

		/**
		 * Used for results with no preview URL, leaving pdfFileUrl null.
		 */
		public Resource(String message, boolean readable, FileEntity fileEntity) {

			this.message = message;
			this.readable = readable;
			this.fileEntity = fileEntity;

		}

		public Resource(String pdfFileUrl, String message, boolean readable,
				FileEntity fileEntity) {
			this.pdfFileUrl = pdfFileUrl;
			this.message = message;
			this.readable = readable;
			this.fileEntity = fileEntity;

		}

		public FileEntity getFileEntity() {
			return fileEntity;
		}

		public void setFileEntity(FileEntity fileEntity) {
			this.fileEntity = fileEntity;
		}

		public String getPdfFileUrl() {
			return pdfFileUrl;
		}

		public void setPdfFileUrl(String pdfFileUrl) {
			this.pdfFileUrl = pdfFileUrl;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public boolean isReadable() {
			return readable;
		}

		public void setReadable(boolean readable) {
			this.readable = readable;
		}
	}
}
