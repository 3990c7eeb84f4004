package com.sydabex.common.util;

import android.util.Base64;
import android.util.Log;

import com.sydabex.common.util.cryptography.ANWCryptography;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class ANWUrlParameters {

    private final static String TAG = "ANWUrlParameters";
    private static final byte[] _cryptKey = { 'X', 'X', 'X', 'X', 'X', 'X', 'X' };

    private HashMap<String, String> _parameters;

    private ANWUrlParameters(){
        _parameters = new HashMap<String, String>();
    }

    public ANWUrlParameters(String urlParameters) throws UnsupportedEncodingException {
        this();
        AddCryptedParameters(urlParameters);
    }

    //Constructor (key as odd parameter and value as following even parameter)
    public ANWUrlParameters(String[] strings) {
        this();
        for(int i=1; i<strings.length; i=i+2){
            _parameters.put(strings[i-1], strings[i]);
        }
    }

    public void AddCryptedParameters(String urlParameters) throws UnsupportedEncodingException {
        try {
            byte[] crypted = Base64.decode(URLDecoder.decode(urlParameters, "UTF-8").replace(" ", "+"), Base64.DEFAULT);
            byte[] decrypted =  ANWCryptography.crypt(crypted, _cryptKey);
            String s = new String(decrypted, "UTF-16LE");
            String[] splitted = s.split("\0");
            for(int i=1; i< splitted.length; i=i+2){
                if(!this.containsKey(splitted[i-1])) {
                    _parameters.put(splitted[i-1], splitted[i]);
                } else {
                    setValue(splitted[i-1], splitted[i]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
    }
    public void put(String key, String value){
        _parameters.put(key, value);
    }
    public void remove(String key){
        _parameters.remove(key);
    }
    public String getValue(String key){
        return _parameters.get(key);
    }
    public String setValue(String key, String value){
        return _parameters.put(key, value);
    }
    public int size(){
        return _parameters.size();
    }
    public Boolean containsKey(String key){
        return _parameters.containsKey(key);
    }

    //Utility function: creates a crypted string of all the parameters in an array of odd key and following even value
    public static String toCryptedString(String[] strings) throws UnsupportedEncodingException {
        String string = "";
        for(int i=0; i<strings.length; i=i+2){
            string += strings[i] + "\u0000" + strings[i+1] + "\u0000";
        }
        if(string.length() > 0){
            string = string.substring(0, string.length() - 1);
        }
        byte[] unicode = string.getBytes("UTF-16LE");
        byte[] encrypted =  ANWCryptography.crypt(unicode, _cryptKey);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
