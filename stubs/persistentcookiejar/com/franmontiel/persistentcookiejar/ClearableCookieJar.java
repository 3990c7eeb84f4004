/*
 * Stand-in for the PersistentCookieJar library, which no registry here serves: a small working
 * replacement written from the app's calls (ConnectionController), compiled with the app.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/**
 * A cookie jar whose cookies can be dropped: all of them, or only those of the session.
 */
public interface ClearableCookieJar extends CookieJar {

    void clearSession();

    void clear();
}
