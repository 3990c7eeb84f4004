/*
 * Plain holder of the values needed to join a conference, set by the constructor and left public
 * for later changes.
 */
package com.sydabex.common.models;

public class ConnectionData {
    public String confRef;
    public String codePIN;
    public String OTMCode;
    public String userName;
    public String urlServer;
    public String mwpServer;
    public boolean reconnection;
    public boolean moderator;

    /**
     * Callers pass moderator before reconnection, the reverse of the field order; swapping these
     * two booleans still compiles.
     */
    public ConnectionData(String exp_confRef, String exp_codePIN, String exp_OTMCode, String exp_userName, String exp_urlServer, String exp_mwpServer, boolean exp_moderator, boolean exp_reconnection) {
        this.confRef    = exp_confRef;
        this.codePIN    = exp_codePIN;
        this.OTMCode    = exp_OTMCode;
        this.userName   = exp_userName;
        this.urlServer  = exp_urlServer;
        this.mwpServer  = exp_mwpServer;
        this.reconnection = exp_reconnection;
        this.moderator = exp_moderator;
    }
}
