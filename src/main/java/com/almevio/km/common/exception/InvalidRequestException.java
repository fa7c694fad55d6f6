/*
 * Unchecked exception with an optional message; its serialVersionUID matches the other exceptions
 * in this package.
 */
package com.almevio.km.common.exception;

/**
 * 当客户端试图访问一个无效的URL时抛出异常
 */
public class InvalidRequestException extends RuntimeException {

    private static final long serialVersionUID = 8890785395785992797L;

    public InvalidRequestException() {
    }

    public InvalidRequestException(String message) {
        super(message);
    }
}
