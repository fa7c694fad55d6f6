/*
 * Unchecked exception carrying an optional message, thrown without needing any throws clause in
 * the calling method signatures.
 */
package com.almevio.km.common.exception;

/**
 * 当客户端试图访问一个不存在的数据或资源时抛出
 */
public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 8890785395785992797L;

    public ResourceNotFoundException() {
    }

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
