package com.sydabex.anywhere.util;

import android.content.Context;
import android.util.Log;

import com.sydabex.anywhere.controllers.ImageController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that keep pictures as files in the app's private internal storage. The file ID is
 * used directly as the file name.
 */
public class ANWCache {
	
	//Set the file tag name
	private final static String TAG = "ANWCache";
	
	/**
	 * Function to load a cached picture
	 * The function will try to load a picture that is saved in the cache
	 * @param context - the context
	 * @param fileName -the file name (the file ID)
	 * @return - BitmapWithKey - the loaded picture & file name if found
	 */
	public static ImageController.BitmapWithKey GetPicture(Context context, String fileName)
	{
		
		try{
			FileInputStream inStream = context.openFileInput(fileName);
			if (inStream!=null){
				// A missing file (openFileInput throws) and an empty file both give null.
				if (inStream.available()>0)
				{
					ImageController imageController = ImageController.getInstance();
					ImageController.BitmapWithKey image = imageController.createBitmap(inStream, fileName, fileName);
					return image;
				}
			}
		}catch(IOException e)
		{
			return null;
		}
		return null;
	}


	/**
	 * save picture in cache
	 * @param context - the context
	 * @param fileName - the file name (the file ID)
	 * @param bytesData - the file as bytes array
	 */
	public static void SavePicture( Context context, String fileName, byte[] bytesData )
	{
		FileOutputStream outStream = null;
		try {
            // MODE_PRIVATE replaces any existing file with the same name rather than appending to
            // it.
            outStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outStream.write(bytesData);
            outStream.close();
		}
        catch(FileNotFoundException e) {
       	 Log.e(TAG, "" + e);
        } catch (IOException e) {
       	 Log.e(TAG, "" + e);
        } catch (Exception e)
        {
        	 // All failures are only logged, so callers are not told when a picture was not saved.
        	 Log.e(TAG, "" + e);
        } finally {
        	 if (outStream != null) {
        		 try {
        			 outStream.close();
        		 } catch (IOException e) {
        			 Log.e(TAG, "" + e);
        		 }
        	 }
        }
	}
	
	/**
	 * send debug message to LOGCAT with the files inside the cache
	 * @param context - the context
	 */
	public static void GetCacheList(Context context)
	{
		 String[]filesNames = context.fileList();
		 for (String strName:filesNames)
		 {
			 Log.v(TAG, strName);
		 }
	}
	
	/**
	 * delete file from the cache
	 * @param context - the context
	 * @param fileName - the file name (file ID)
	 */
	public static void DeletePicture(Context context, String fileName)
	{
		try{
			// Deleting a name that does not exist is not an error. The boolean result is ignored.
			context.deleteFile(fileName);
		}catch (Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}

	/**
	 * clear cache from all files
	 * @param context - the context
	 */
	public static void ClearCache(Context context)
	{
		try{
			Log.v(TAG, "Cache files number: "+context.fileList().length);
			// Names are collected first and deleted in a second pass. The last fileList() call
			// then logs whether anything survived.
			List<String> deleteList = new ArrayList<String>();
			for (String strName:context.fileList())
			{
				Log.d(TAG,strName);
				deleteList.add(strName);
			}
			for (String strName:deleteList)
			{
				context.deleteFile(strName);
			}
			if (context.fileList().length>0)
				Log.v(TAG, "Cache has not been cleared entirely");
			else
				Log.v(TAG, "Cache has been cleared entirely");
		}catch(Exception e)
		{
			Log.e(TAG, ""+e);
		}
	}
}
