/*
 * Mutable holder that pairs a login with a server and a numeric id, each readable and writable
 * through get_/set_ accessors. The constructors that omit the id leave _id at 0, and the empty
 * constructor also leaves login and server null.
 */
package com.sydabex.anywhere.models;

public class ANWLoginLink 
{
	//private variables
    int _id;
    /**
     * Together with _id, these fields have package access, so code in this package can bypass the
     * accessors.
     */
    String _login;
    String _server;
	
	// Empty constructor
    public ANWLoginLink(){
         
    }

    // constructor
    public ANWLoginLink(int id, String login, String server){
        this._id = id;
        this._login = login;
        this._server = server;
    }
     
    // constructor
    public ANWLoginLink(String login, String server){
        this._login = login;
        this._server = server;
    }
    
    // getting ID
    public int get_id(){
        return this._id;
    }
     
    // setting id
    public void set_id(int id){
        this._id = id;
    }     
    
    // getting Login
    public String get_login(){
        return this._login;
    }
     
    // setting login
    public void set_login(String login){
        this._login = login;
    } 
    
    // getting server
    public String get_server(){
        return this._server;
    }
     
    // setting server
    public void set_server(String server){
        this._server = server;
    } 	
}
