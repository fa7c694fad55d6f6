/*
 * Unchecked exception with an optional message, so callers can throw it without declaring it in
 * signatures.
 */
package com.almevio.km.common.exception;

/**
 * 当用户试图操作一个没有权限的动作时抛出
 */
public class ForbiddenException extends RuntimeException {

    private static final long serialVersionUID = 8890785395785992797L;

    public ForbiddenException() {
    }

    public ForbiddenException(String message) {
        super(message);
    }
}
