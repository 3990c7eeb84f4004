package com.sydabex.anywhere.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sydabex.anywhere.models.ANWLoginLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class DatabaseHelper 
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	// TAG for logService
	private static final String TAG = "DatabaseHelper";
	
	// Database Version
	private static final int DATABASE_VERSION = 2;
	
	//Login Tables
	private static final String TABLE_LOGIN_NAME = "LoginCache";
	/**
	 * LoginCache holds single login strings. LoginLink pairs a login with a server. These names
	 * must match the literals in the sqlite_master checks below.
	 */
	private static final String TABLE_LOGINLINK_NAME = "LoginLink";
	
	//Login Tables Columns
	private static final String KEY_ID = "id";
	private static final String KEY_LOGIN = "login";
	private static final String KEY_SERVER = "server";
	
	
    // Database Create login tables statements
    private static final String TABLE_CREATE_LOGIN =
        "CREATE TABLE " + TABLE_LOGIN_NAME + " (" + KEY_ID
                + " INTEGER PRIMARY KEY, " + KEY_LOGIN + " TEXT)";
    
    private static final String TABLE_CREATE_LOGINLINK =
            "CREATE TABLE " + TABLE_LOGINLINK_NAME + " (" + KEY_ID
                    + " INTEGER PRIMARY KEY, " + KEY_LOGIN + " TEXT, " + KEY_SERVER + " TEXT)";
        

	/**
	 * Instantiates a new database helper.
	 *
	 * @param context the context
	 */
	public DatabaseHelper (Context context) {
		// Raising DATABASE_VERSION triggers onUpgrade, which discards all stored logins.
		super(context, "DBName", null, DATABASE_VERSION);
	}
	
	
	/**
	 * Initialize DB constraints.
	 *
	 * @param db the db
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			// A failure here is only logged, so the database can open without its tables.
			// GetLoginLinkByLogin and GetLoginList create any missing table.
			db.execSQL(TABLE_CREATE_LOGINLINK);
			db.execSQL(TABLE_CREATE_LOGIN);
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
		}
	
	/**
	 * DB upgrade.
	 *
	 * @param db the db
	 * @param oldVersion the old version
	 * @param newVersion the new version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try{
			// No migration: both tables are dropped and then recreated empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGINLINK_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN_NAME);
			this.onCreate(db);
		}catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	/**
	 * add a new loginlink with his two objects - user & webserver 
	 *
	 * @param s the ANWLoginLink to insert
	 */
	
	//Adding new loginlink
	public void AddLoginLink(ANWLoginLink s) {
		try{
		SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(KEY_LOGIN, s.get_login());
	    values.put(KEY_SERVER, s.get_server());
	     
	    // Inserting Row
	    db.insert(TABLE_LOGINLINK_NAME, null, values);
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	/**
	 * insert a loginlink, or update the stored one with the same login
	 *
	 * @param s the ANWLoginLink to insert
	 */
	//set loginlink
	public void SetLoginLink(ANWLoginLink s)
	{
		try{
		// Login is the match key. An existing row with the same login keeps its id and gets the
		// new server. Because the lookup returns null on error, an error there leads to an insert.
		ANWLoginLink cmpLogin = GetLoginLinkByLogin(s.get_login());
		if (cmpLogin==null)
			AddLoginLink(s);
		else
		{
			s.set_id(cmpLogin.get_id());
			UpdateLoginLink(s);
		}
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	
	
	/**
	 * Getting one ANWLoginLink
	 *
	 * @param id the id
	 * @return ANWLoginLink
	 */
	//  one loginlink
	public ANWLoginLink GetLoginLinkById(int id) {
		
		try{
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.query(TABLE_LOGINLINK_NAME, new String[] { KEY_ID,KEY_LOGIN, KEY_SERVER}, KEY_ID + "=?",
	            new String[] { String.valueOf(id) }, null, null, null, null);
	    
	    // When no row matches, the cursor is closed and the method returns null.
	    if (cursor!=null)
	    {
	    	if (cursor.getCount()>0)
				cursor.moveToFirst();
	    	else
	    	{
	    		cursor.close();
	    		return null;
	    	}
	    }
	    
	    // Column order follows the projection: id, login, server.
	    ANWLoginLink contact = new ANWLoginLink(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
		            cursor.getString(2));
	    cursor.close();
	    
	    // return contact
	    return contact;
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
		return null;
	}
	
	/**
	 * Getting one ANWLoginLink
	 *
	 * @param str the login
	 * @return ANWLoginLink
	 */
	//  one loginlink by login
	public ANWLoginLink GetLoginLinkByLogin(String str) {
		ANWLoginLink contact = null;
		try{
	    SQLiteDatabase db = this.getReadableDatabase();
	    
	    //QUICK FIX - CHECK IF DB EXIST
	    String query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginCache';";
	    
	    // Checks sqlite_master so the lookup still works when a table is missing, for example
	    // after Deletedb. COUNT(*) is read as text, and "0" means absent.
	    Cursor cursor = db.rawQuery(query, null);
	    
	    cursor.moveToFirst();
	    
	    String x = cursor.getString(0);
	    
	    cursor.close();
	    
	    if (x.equals("0"))
	    {
	    	//CREATE LOGIN CACHE TABLE
			db.execSQL(TABLE_CREATE_LOGIN);
	    }
	    
	    //QUICK FIX - CHECK IF DB EXIST
	    query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginLink';";
	    
	    cursor = db.rawQuery(query, null);
	    
	    cursor.moveToFirst();
	    
	    x = cursor.getString(0);
	    
	    if (x.equals("0"))
	    {
			//CREATE LoginLink TABLE
			db.execSQL(TABLE_CREATE_LOGINLINK);
	    }
	    
	    cursor.close();
	    
	    cursor = db.query(TABLE_LOGINLINK_NAME, new String[] { KEY_ID,KEY_LOGIN, KEY_SERVER}, KEY_LOGIN + "=?",
	            new String[] { str }, null, null, null, null);

	    // If several rows share this login, only the first one is returned.
	    if (cursor!=null && cursor.getCount()>0)
	    {
				cursor.moveToFirst();
				contact = new ANWLoginLink(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
			            cursor.getString(2));
		    cursor.close();
	    }else cursor.close();
	    // return contact
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}

	    return contact;
	}
	
	/**
	 * Getting All loginlink
	 *
	 * @return List
	 */
	//  All ANWLoginLink
	public List<ANWLoginLink> getAllLoginLink() {
		try{
	    List<ANWLoginLink> loginlinkList = new ArrayList<ANWLoginLink>();
	    // Select All Query
	    String selectQuery = "SELECT  * FROM " + TABLE_LOGINLINK_NAME;
	 
	    // Returns an empty list when the table has no rows, and null on any error.
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	ANWLoginLink loginlink = new ANWLoginLink();
		        // SELECT * yields columns in creation order: id, login, server.
		        loginlink.set_id(Integer.parseInt(cursor.getString(0)));
		        loginlink.set_login(cursor.getString(1));
		        loginlink.set_server(cursor.getString(2));
	 
	            // Adding loginlink to list
	            loginlinkList.add(loginlink);
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	 
	    // return loginlink list
	    return loginlinkList;
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	    return null;
	}
	
	/**
	 * Update a ANWLoginLink
	 *
	 * @param s the ANWLoginLink
	 * @return number of rows updated, -1 on error
	 */
	// Updating loginlink
	public int UpdateLoginLink(ANWLoginLink s) {
		
		try{
	    SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(KEY_LOGIN, s.get_login());
	    values.put(KEY_SERVER, s.get_server());
	 
	    // updating row
	    return db.update(TABLE_LOGINLINK_NAME, values, KEY_ID + " = ?",
	            new String[] { String.valueOf(s.get_id()) });
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
		return -1;
	}
	
	/**
	 * Deleting a ANWLoginLink
	 *
	 * @param s the ANWLoginLink
	 */
	// Deleting loginlink
	public void DeleteLoginLink(ANWLoginLink s) {
		try{
	    SQLiteDatabase db = this.getWritableDatabase();
	    db.delete(TABLE_LOGINLINK_NAME, KEY_ID + " = ?",
	            new String[] { String.valueOf(s.get_id()) });
		}catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	
	//insert last login
	
	public void SetLogin(String login)
	{
		try{
			// GetLogin returns -1 both when the login is absent and on any error, so either case
			// leads to an insert.
			int id = GetLogin(login);
			if (id==-1)
				AddLogin(login);
			else
			{
				UpdateLogin(id, login);
			}
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	/**
	 * Adding new login
	 *
	 * @param login the login
	 */
	public void AddLogin(String login) {
		try{
		SQLiteDatabase db = this.getWritableDatabase();
	 
	    ContentValues values = new ContentValues();
	    values.put(KEY_LOGIN, login);
	     
	    // Inserting Row
	    db.insert(TABLE_LOGIN_NAME, null, values);
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
	
	/**
	 * update one stored login
	 *
	 * @param id the row id
	 * @param login the login
	 * @return int - number of rows updated, -1 on error
	 */
	
	public int UpdateLogin(int id, String login)
	{
		try{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
	    values.put(KEY_LOGIN, login);
	 
	    // updating row
	    int id_return = db.update(TABLE_LOGIN_NAME, values, KEY_ID + " = ?",
	            new String[] { String.valueOf(id) });
	    // Closes the helper's database object. The next getReadableDatabase or getWritableDatabase
	    // call opens it again.
	    db.close();
	    return id_return;
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
		
		return -1;
	}
	
	/**
	 * Returns the id of the first row holding this login, or -1 when there is none or on any
	 * error. Errors here are not logged.
	 */
	public int GetLogin(String login)
	{
		Cursor cursor;
		try{
		
	    SQLiteDatabase db = this.getReadableDatabase();
	    cursor = db.query(TABLE_LOGIN_NAME, new String[] { KEY_ID,KEY_LOGIN}, KEY_LOGIN + "=?",
	            new String[] { login }, null, null, null, null);
	    
	    if (cursor!=null && cursor.getCount()>0)
	    {
	    	cursor.moveToFirst();
	    	int x = Integer.parseInt(cursor.getString(0));
	    	cursor.close();
	    	return x;
	    }else cursor.close();
		}catch(Exception e)
		{
			
		}
		return -1;
	}

	/**
	 * Getting all stored logins
	 *
	 * @return List
	 */
	public List<String> GetLoginList() {
		try{
		List<String> logins = new ArrayList<String>();
	    // Select All Query
	    String selectQuery = "SELECT * FROM " + TABLE_LOGIN_NAME;
	 
	    SQLiteDatabase db = this.getWritableDatabase();
	    
	    // Ensures both tables exist before reading, as GetLoginLinkByLogin does.
	    String query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginCache';";
	    
	    Cursor cursor = db.rawQuery(query, null);
	    
	    cursor.moveToFirst();
	    
	    String x = cursor.getString(0);
	    cursor.close();
	    
	    if (x.equals("0"))
	    {
			//CREATE LOGIN CACHE TABLE
			db.execSQL(TABLE_CREATE_LOGIN);
	    }
	    
	    //QUICK FIX - CHECK IF DB EXIST
	    
	    query = "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='LoginLink';";

	    cursor = db.rawQuery(query, null);
	    
	    cursor.moveToFirst();
	    
	    x = cursor.getString(0);

	    if (x.equals("0"))
	    {
			//CREATE LoginLink TABLE
			db.execSQL(TABLE_CREATE_LOGINLINK);
	    }
	    
	    cursor.close();
	    
	    cursor = db.rawQuery(selectQuery, null);
	 
	    // looping through all rows and adding to list
	    if (cursor.moveToFirst()) {
	        do {
	        	// Column 1 is login, following the LoginCache creation order.
	        	logins.add(cursor.getString(1));
	        } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	 
	    // return login list
	    return logins;
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	    return null;
	}
	
	/**
	 * Drops both tables without recreating them. GetLoginLinkByLogin and GetLoginList create them
	 * again, empty, on their next call.
	 */
	public void Deletedb()
	{
		try{
			
	    SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGINLINK_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN_NAME);
		
		}catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
}
