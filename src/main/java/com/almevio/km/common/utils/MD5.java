package com.almevio.km.common.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class MD5 {
	public static String getMD5(File file)  {
        String md5;
		try (FileReader reader = new FileReader(file)) {
			md5 = DigestUtils.md5Hex(IOUtils
			        .toString(reader));
		} catch (IOException e) {
			md5=null;
			e.printStackTrace();
		}
		
		return md5;

    }
}
