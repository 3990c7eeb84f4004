/*
 * View contract that accepts its presenter of type T and exposes its Android Context.
 */
package com.sydabex.common;

import android.content.Context;

public interface BaseView<T> {

    void setPresenter(T presenter);

    Context getContext();

}
