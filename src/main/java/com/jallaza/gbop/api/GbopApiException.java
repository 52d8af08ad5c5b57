/*
 * Unchecked exception that SignUtil.paddingHeader throws when a custom signed header is absent.
 */
package com.jallaza.gbop.api;

public class GbopApiException extends RuntimeException {

    public GbopApiException(String e){
        super(e);
    }

}
