/*
 * Wraps a single int given at construction and exposes it read-only.
 */
package com.ralsalia.kidsmode.kidsmode.apptimelimits;

public class IntValueHolder {
    private int value;
    public IntValueHolder(int value){
        this.value = value;
    }

    public int getValue(){
        return value;
    }
}
