/*
 * Holds string parameters as key/value pairs in a map. The map is filled either from a plain array
 * of alternating keys and values, or from a URL-encoded Base64 string. That string is decrypted
 * with VisionCryptography.crypt and the fixed key, read as UTF-16LE and split on NUL characters.
 * toCryptedString runs the same steps in reverse, so its output can be passed back to the string
 * constructor. Keys from later crypted strings overwrite earlier values.
 */
package com.sydabex.vision.util;

import android.util.Base64;
import android.util.Log;

import com.sydabex.vision.util.cryptography.VisionCryptography;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class VisionUrlParameters
{
	private static final String TAG = "VisionUrlParameters";
	// Placeholder key
	private static final byte[] _cryptKey = { 'C', 'R', 'Y', 'P', 'T', 'K', 'E', 'Y' };
	private HashMap<String, String> _parameters = new HashMap<String, String>();

	private VisionUrlParameters() {}

	public VisionUrlParameters(String CryptedParameters) throws UnsupportedEncodingException
	{
		AddCryptedParameters(CryptedParameters);
	}

	public VisionUrlParameters(String[] plainTextParameters)
	{
		// Starting at index 1 and stepping by two pairs each value with the key before it; an odd
		// trailing key is dropped, e.g. {"a","1","b"} stores only a=1.
		for (int i = 1; i < plainTextParameters.length; i += 2)
		{
			_parameters.put((String) plainTextParameters[i - 1], (String) plainTextParameters[i]);
		}
	}

	public void AddCryptedParameters(String CryptedParameters) throws UnsupportedEncodingException
	{
		try
		{
			// URL decoding turns '+' into a space, so spaces are changed back to '+' to restore
			// valid Base64 before it is decoded.
			byte[] encryptedBytes = Base64.decode(URLDecoder.decode(CryptedParameters, "UTF-8").replace(" ", "+"), Base64.DEFAULT);
			byte[] decryptedBytes = VisionCryptography.crypt(encryptedBytes, _cryptKey);

			String decryptedString = new String(decryptedBytes, "UTF-16LE");

			String[] parameters = decryptedString.split("\0");

			for (int i = 1; i < parameters.length; i += 2)
			{
				String key = parameters[i - 1];
				// Already present parameter, update it
				if (this.containsKey(key))
					this.setValue(key, parameters[i]);
				// Else, simply add it to parameters
				else
					this._parameters.put((String) parameters[i - 1], (String) parameters[i]);
			}
		}
		catch (Exception e)
		{
			// Decoding or decryption errors are logged and swallowed here, so callers get no
			// exception and the map keeps only what was stored before the error.
			Log.e(TAG, "" + e);
		}
	}

	public void put(String key, String value)
	{
		_parameters.put(key, value);
	}

	public void remove(String key)
	{
		_parameters.remove(key);
	}

	public String getValue(String key)
	{
		return _parameters.get(key);
	}

	public String setValue(String key, String value)
	{
		// Returns the value that was stored under the key before, or null if there was none.
		return _parameters.put(key, value);
	}

	public int size()
	{
		return _parameters.size();
	}

	public Boolean containsKey(String key)
	{
		return _parameters.containsKey(key);
	}

	public static String toCryptedString(String[] plainTextParameters) throws UnsupportedEncodingException
	{
		String decryptedString = "";

		// Reads the array in key/value pairs, so it must hold an even number of entries.
		for (int i = 0; i < plainTextParameters.length; i += 2)
		{
			decryptedString += plainTextParameters[i] + "\0" + plainTextParameters[i + 1] + "\0";
		}

		// Drops the final NUL separator, e.g. {"a","1"} becomes "a\01" before it is encrypted.
		if (decryptedString.length() > 0)
			decryptedString = decryptedString.substring(0, decryptedString.length() - 1);
		byte[] encryptedBytes = VisionCryptography.crypt(decryptedString.getBytes("UTF-16LE"), _cryptKey);
		// NO_WRAP keeps the Base64 output on a single line, so it can be placed in a URL.
		return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
	}
}
