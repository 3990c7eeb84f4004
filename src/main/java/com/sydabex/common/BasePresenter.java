/*
 * Presenter contract with a single start method and no arguments.
 */
package com.sydabex.common;

public interface BasePresenter {

    void start();

}
