/*
 * Keeps a folder's ID and name plus a list of slide thumbnails that several threads may use. Every
 * read and write of the list happens while holding slideThumbnailsLock, a String built per
 * instance from the folder ID. Readers get a copy of the list, and addThumbnail keeps at most one
 * thumbnail per non-null url.
 */
package com.sydabex.anywhere.models;

import java.util.ArrayList;
import java.util.List;

public class ANWFolder 
{
    private static final String TAG = "ANWFolder";

	private String folderID;
	private String folderName;
    private final String slideThumbnailsLock;
    private List<ANWThumbnail> slideThumbnails;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public ANWFolder(String folderID, String folderName) {
		
		this.folderID = folderID;
		this.folderName = folderName;
		// The concatenation runs at construction time, so each instance gets its own String object
		// to use only as a monitor.
		slideThumbnailsLock = "slideThumbnailsLock_" + folderID;
		synchronized (slideThumbnailsLock) {
			slideThumbnails = new ArrayList<>();
		}
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final String getFolderID() {
		return folderID;
	}

    public final String getFolderName() {
		return folderName;
	}

    /**
     * @return a copy of the list of slide thumbnails
     */
    public final List<ANWThumbnail> getThumbnailsList() {
    	synchronized (slideThumbnailsLock) {
    		// A snapshot copy: callers can iterate or modify it without the lock, and later
    		// changes to the folder do not appear in it.
    		List<ANWThumbnail> slideThumbnails_ = new ArrayList<>(slideThumbnails);
    		return slideThumbnails_;
		}
	}

    /**
     * Add a slide thumbnail, or return the existing one with the same url
     */
    public final ANWThumbnail addThumbnail(String url, String documentName) {
    	// The lookup and the insert run under one lock, so two threads adding the same url through
    	// this instance cannot both insert it.
    	synchronized (slideThumbnailsLock) {
	    	ANWThumbnail thumbnail = null;
    		for(ANWThumbnail entry : slideThumbnails) {
                // A null url never matches, so each call with a null url adds another thumbnail.
                if (url != null && url.equals(entry.getUrl())) {
    				thumbnail = entry;
    				break;
				}
			}
			if (thumbnail == null) {
				thumbnail = new ANWThumbnail(url, documentName);
				slideThumbnails.add(thumbnail);
			}
			return thumbnail;
		}
	}

    /**
     * Remove thumbnail
     * @param thumbnail Thumbnail to remove
     */
    public final void removeThumbnail(ANWThumbnail thumbnail) {
    	synchronized (slideThumbnailsLock) {
    		// List.remove drops the first element equal to the argument and does nothing if no
    		// element is equal.
    		slideThumbnails.remove(thumbnail);
		}
	}
}
