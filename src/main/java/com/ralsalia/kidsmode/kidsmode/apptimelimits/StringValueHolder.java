/*
 * Wraps a single String given at construction and exposes it read-only.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

public class StringValueHolder {
    private String value;
    public StringValueHolder(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }
}
