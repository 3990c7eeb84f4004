/*
 * Holder for a VoIP connection message: user ID, protocol, server, token ID and server ID. The
 * constructor is the only place that sets them, and the class exposes them through getters only.
 */
package com.sydabex.anywhere.models;

public class ANWMessageVoIP {

	private String userID; 
	private String protocol; 
	private String server; 
	private String tokenID; 
	private String serverID;
	
	public String getUserID() 
	{
		return userID;
	}
	
	public String getProtocol() 
	{
		return protocol;
	}
	
	public String getServer()
	{
		return server;
	}
	
	public String getTokenID()
	{
		return tokenID;
	}
	
	public String getServerID() 
	{
		return serverID;
	}
	
	public ANWMessageVoIP(String userID,String protocol, String server, String tokenID, String serverID)
	{
		this.userID = userID;
		this.protocol = protocol;
		this.server = server;
		this.tokenID = tokenID;
		this.serverID = serverID;
	}
}
