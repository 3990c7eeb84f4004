/*
 * Pairs an InternalMessage type with a Bundle payload; both are set once in the constructor and
 * have no setters.
 */
package com.sydabex.common.models;

import android.os.Bundle;

public class InternalEvent {

    private InternalMessage mType;

    private Bundle mBundle;

    public InternalEvent(InternalMessage event, Bundle bundle) {
        mType = event;
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public InternalMessage getType() {
        return mType;
    }
}
