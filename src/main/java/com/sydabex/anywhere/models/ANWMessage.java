/*
 * Represents one chat message: sender, text, time, recipients, addressing flags, and whether the
 * current user sent it. The constructor strips HTML from the text and compares the sender ID with
 * ANWConferenceController's web user ID to set fromMe. It also rewrites the incoming timestamp as
 * HH:mm through toDate. SetMessage lets ANWChat append another message's text to this one.
 */
package com.sydabex.anywhere.models;

import android.annotation.SuppressLint;
import android.text.Html;
import android.util.Log;

import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.common.tools.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ANWMessage {

	private static final String TAG = "ANWMessage";

	private String userName, userID, message;
	private String dateTime;
	private String  recipientID1 = "";
	private String  recipientID2 = "";
	private Boolean isPrivateMessage = false;
	private Boolean isToModerators = false;
	private Boolean isToPresenters = false;
	private boolean fromMe;

	@SuppressLint("SimpleDateFormat")
	public ANWMessage(String userName, String userID, String message, String dateTime,String recipientId1, String recipientId2,Boolean isPrivateMessage, Boolean isToModerators, Boolean isToPresenters)
	{
		// Any exception in this block is only logged. Fields assigned before the failure keep
		// their values and the rest keep their defaults. For example, a null userID stops at the
		// fromMe comparison with message already set, dateTime null, and the recipients and flags
		// still "" and false.
		try 
		{
			this.userName = userName;
            this.userID = userID;
			this.message = Html.fromHtml(message).toString();
			this.fromMe = (this.userID.equals(ANWConferenceController.getInstance().getMyWebUserId()));
			this.dateTime = dateTime;
			this.recipientID1 = recipientId1;
			this.recipientID2 = recipientId2;
			this.isPrivateMessage = isPrivateMessage;
			this.isToModerators = isToModerators;
			this.isToPresenters = isToPresenters;
			// With no timestamp, the current local time is used, formatted as HH:mm.
			if(Utils.isNull(dateTime) || dateTime.isEmpty())
			{
			     long millis = System.currentTimeMillis();   
			     SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			     this.dateTime = sdf.format(new Date(millis)); 
			}
			else
			{
				// Splits on commas when any are present, otherwise on hyphens. At least five parts
				// are needed; fewer raise ArrayIndexOutOfBoundsException, which the outer catch
				// handles, leaving the raw string in dateTime.
				String res[] = null;
				if(dateTime.contains(","))
				{
					res = dateTime.split(",", 0);
				}
				else
				{
					res = dateTime.split("-", 0);					
				}
				// Keeps only the last four characters of the first part as the year; a first part
				// shorter than four characters throws and is caught the same way.
				res[0] = res[0].substring(res[0].length() - 4);
				// For example, "2021-03-05-14-07" splits into five parts and is rebuilt unchanged,
				// and toDate then reads it as 14:07 GMT.
				String result = res[0] + "-" + res[1] + "-" + res[2] + "-" + res[3] + "-" + res[4];
				try
				{
					this.dateTime =  toDate(result,"yyyy-MM-dd-HH-mm");
				}
				catch(ParseException e)
				{
					// On a parse failure, dateTime keeps the raw value assigned above.
					System.out.println(e);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, e+"");
		}
	}

    public final String GetUserName() {
		return userName;
	}

    public final String GetUserID(){
    	return userID;
    }

    public final String getMessage() {
		// The regex matches a backslash followed by an apostrophe, so stored "it\'s" is returned
		// as "it's"; the stored text itself is not changed.
		String msg = message.replaceAll("\\\\'","'");
		return msg;
		
	}
	public String GetRecipientID1() {
	    return recipientID1;
	}
	public String GetRecipientID2() {
	    return recipientID2;
	}
	public Boolean IsPrivateMessage() {
	    return isPrivateMessage;
	}
	public Boolean IsToModerators() {
	    return isToModerators;
	}
	public Boolean IsToPresenters() {
	    return isToPresenters;
	}
    /**
     * Appends the HTML-stripped text after a newline, and replaces dateTime with the value exactly
     * as passed, without going through toDate.
     */
    public void SetMessage(String message,String dateTime) {
        this.message+= "\n" + Html.fromHtml(message).toString();
        this.dateTime = dateTime;
    }

    public final boolean IsFromMe(){
    	return fromMe;
    }

    public final String GetDateTime() {
		return dateTime;
	}
	
	 /**
	  * Parses timestamp with the given format in GMT, then formats the instant as HH:mm in the
	  * device's default time zone, so 14:07 GMT shows as 15:07 on a device one hour ahead.
	  */
	 public static String toDate(String timestamp, String format) throws ParseException 
	 {
         SimpleDateFormat sdf = new SimpleDateFormat(format);
         sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
         Date specifiedDate = sdf.parse(timestamp);
         
         sdf = new SimpleDateFormat("HH:mm");
         
         return sdf.format(specifiedDate);
	 }
	
}
