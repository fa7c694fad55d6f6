/*
 * Maps the error code, error message and data of a platform interface reply. It is a plain bean
 * that a JSON mapper fills and the caller reads.
 */
package com.almevio.km.common.model;

import java.io.Serializable;

/**
 * 平台 (obpm-runtime) 接口的返回结果 {errcode, errmsg, data}
 *
 * @param <T> 数据类型
 */
public class ResultWarp<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here assigns meaning to the code values; callers compare them.
     */
    private int errcode;
    private String errmsg;
    private T data;

    public ResultWarp() {
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
