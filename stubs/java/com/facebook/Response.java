/*
 * Stands in for com.facebook.Response of Facebook's Android SDK 3.x. Only the type is used
 * (Request.GraphUserCallback's parameter).
 */
package com.facebook;

public class Response {
    Response() {
    }
}
