package com.ralsalia.kidsmode.common;

/**
 * A layout state of the launcher screen that the view binds and unbinds.
 */
public class LayoutState {
}
