/*
 * Wraps one shared Jackson ObjectMapper with default settings to turn objects into JSON strings
 * and back, including generic lists through a TypeReference.
 */
package com.almevio.km.common.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class JsonUtil {
	
	/**
	 * Jackson's ObjectMapper may be shared by concurrent callers once configured, and it is never
	 * reconfigured here.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * 将Java bean转换为JSON字符串
     * 
     * @param obj - 待转换的对象
     * @return 转换成的JSON字符串
     * @throws JsonProcessingException
     */
	@SuppressWarnings("static-access")
    public static String bean2Json(Object obj)
            throws JsonProcessingException {
        return mapper.writeValueAsString(obj);
    }

    /** 将json字符串转成JavaBean */
    public static <T> T json2Bean(String jsonStr, Class<T> objClass)
            throws JsonParseException, JsonMappingException, IOException {
        // With Jackson's defaults, a JSON property that has no matching bean property makes this
        // throw.
        return mapper.readValue(jsonStr, objClass);
    }
    
	public static <T> List<T> json2List(String json, TypeReference<List<T>> typeRef)
			throws JsonParseException, JsonMappingException, IOException {
		// The TypeReference keeps the element type that erasure would drop; without it Jackson
		// would build LinkedHashMap elements instead of T.
		return mapper.readValue(json, typeRef);
	}
}
