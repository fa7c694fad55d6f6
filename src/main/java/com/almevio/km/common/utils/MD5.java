/*
 * Computes the lowercase hex MD5 digest of a file's contents by streaming it through
 * commons-codec, returning null instead of throwing when the file cannot be opened or read.
 */
package com.almevio.km.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5 {
	public static String getMD5(File file)  {
        String md5;
		// try-with-resources closes the stream on success and on failure.
		try (FileInputStream in = new FileInputStream(file)) {
			md5 = DigestUtils.md5Hex(in);
		} catch (IOException e) {
			md5=null;
			e.printStackTrace();
		}
		
		return md5;

    }
}
