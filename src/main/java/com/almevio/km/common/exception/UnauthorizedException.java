/*
 * Unchecked exception with an optional message, usable without throws declarations in calling
 * method signatures.
 */
package com.almevio.km.common.exception;

/**
 * 当客户端试图登录但密码等验证不通过时抛出
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 8890785395785992797L;

	public UnauthorizedException() {
	}

	public UnauthorizedException(String message) {
		super(message);
	}
	
}
