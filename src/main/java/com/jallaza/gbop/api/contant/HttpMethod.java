/*
 * The wire method string is the constant's own name, for example "GET".
 */
package com.jallaza.gbop.api.contant;

/**
 * http 请求方法
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH;

    public String getValue() {
        return name();
    }
}
