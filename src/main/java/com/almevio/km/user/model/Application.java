/*
 * Node for the platform application, given type 3 when constructed.
 */
package com.almevio.km.user.model;

/**
 * 平台APP
 */
public class Application extends Node{
    public static  String KM_APPLICATION_ID="KMAPPID";
    public Application() {
        this.setType(3);
    }
}
