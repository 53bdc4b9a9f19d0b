package com.ralsalia.kidsmode;

/**
 * A screen that its presenter registers itself with. The presenter comes as an Object, and each
 * screen casts it to the presenter type of its own contract.
 */
public interface PresenterView<T> {
    void setPresenter(Object presenter);
}
