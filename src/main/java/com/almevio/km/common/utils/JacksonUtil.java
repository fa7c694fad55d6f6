package com.almevio.km.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * JSON 文件的读写, 借用 {@link JsonUtil} 的 Jackson 转换
 */
public class JacksonUtil extends JsonUtil {

    /**
     * 从 JSON 文件读取对象
     *
     * @param f               JSON 文件
     * @param collectionClass 结果类型: 有 elementClasses 时为 List 类 (如 List.class), 没有时即为结果的类
     * @param elementClasses  集合元素等类型参数 (如 WatermarkConfig.class)
     * @return 读到的对象; 文件不存在时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(File f, Class<?> collectionClass, Class<?>... elementClasses) throws IOException {
        if (f == null || !f.isFile()) {
            return null;
        }
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (elementClasses == null || elementClasses.length == 0) {
            return (T) json2Bean(json, collectionClass);
        }
        if (!List.class.isAssignableFrom(collectionClass)) {
            throw new IllegalArgumentException("not a List type: " + collectionClass.getName());
        }
        final JavaType javaType = TypeFactory.defaultInstance().constructParametricType(collectionClass, elementClasses);
        // Jackson 把 TypeReference.getType() 返回的 JavaType 原样使用
        return (T) json2List(json, new TypeReference<List<Object>>() {
            @Override
            public Type getType() {
                return javaType;
            }
        });
    }

    /**
     * 把对象写成 JSON 文件 (UTF-8), 需要时建立上级目录
     *
     * @param value 对象
     * @param f     JSON 文件
     */
    public static void save(Object value, File f) throws IOException {
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Files.write(f.toPath(), bean2Json(value).getBytes(StandardCharsets.UTF_8));
    }
}
