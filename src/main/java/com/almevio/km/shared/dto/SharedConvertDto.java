/*
 * Request body of the shared conversion endpoints: template address and fill data.
 */
package com.almevio.km.shared.dto;

import lombok.Data;

@Data
public class SharedConvertDto {

	/**
	 * 模板地址
	 */
	private String tempUrl;
	/**
	 * 转换格式pdf 填充的原生数据
	 */
	private Object formData;

}
