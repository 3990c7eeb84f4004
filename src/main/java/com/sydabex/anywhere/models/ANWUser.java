/*
 * Adds conference-state fields to the base User: an icon, audio-only, document rights,
 * sub-conference index, interception and next QA. Each setter compares the new value with the
 * current one and returns true only when it actually changes, so callers can tell whether anything
 * moved. Most changes also set the inherited isUpdated flag.
 */
package com.sydabex.anywhere.models;

/**
 * Extension of base User object to include Anywhere specific elements
 * User icon as an enum
 *
 */


public class ANWUser extends User {
    private static final String TAG = "ANW_User";

    /**
     * This is an interned string literal, so all ANWUser instances share this one lock.
     */
    private final String iconToken = "userIconToken";

    private UserIcon userIcon;
    private boolean isAudioOnly;
    private String docRights;
    private String subConfIndex;
    private boolean isIntercepted;
    private String nextQA;


    public ANWUser(String userName) {

        super(userName);
        userIcon = UserIcon.NONE;

    }

    public UserIcon GetUserIcon(){
        synchronized (iconToken) {
            return userIcon;
        }
    }

    public boolean SetUserIcon(UserIcon newUserIcon) {
        // The comparison runs outside the lock, and only the write is synchronized. Null counts as
        // a value: going from NONE to null returns true and stores null, while null to null
        // returns false.
        if (userIcon != null && userIcon.equals(newUserIcon)) {
            return false;
        } else if (userIcon == null && newUserIcon == null) {
            return false;
        }
        synchronized (iconToken) {
            userIcon = newUserIcon;
        }
        isUpdated = true;
        return true;
    }

    public Boolean IsAudioOnly() {return isAudioOnly;}

    /**
     * Returns whether the value changed but leaves isUpdated as it was.
     */
    public boolean setAudioOnly(boolean audioOnly) {
        if (isAudioOnly == audioOnly) {
            return false;
        }
        isAudioOnly = audioOnly;
        return true;
    }

    public String getDocRights() {
        return docRights;
    }

    public boolean setDocRights(String docRights) {
        // Equality is null-aware: "a" to "a" or null to null returns false, while null to "a" or
        // "a" to null stores the new value and returns true. setSubConfIndex and setNextQA use the
        // same guard.
        if (this.docRights != null && this.docRights.equals(docRights)) {
            return false;
        } else if (this.docRights == null && docRights == null) {
            return false;
        }
        this.docRights = docRights;
        isUpdated = true;
        return true;
    }

    public String getSubConfIndex() {
        return subConfIndex;
    }

    public boolean setSubConfIndex(String subConfIndex) {
        if(this.subConfIndex != null && this.subConfIndex.equals(subConfIndex)) {
            return false;
        } else if (this.subConfIndex == null && subConfIndex == null) {
            return false;
        }
        this.subConfIndex=subConfIndex;
        isUpdated = true;
        return true;
    }

    public boolean isIntercepted() {
        return isIntercepted;
    }

    public boolean setIntercepted(boolean intercepted) {

        if (isIntercepted==intercepted) {
            return false;
        }
        isIntercepted = intercepted;
        isUpdated=true;
        return true;
    }

    public String getNextQA() {
        return nextQA;
    }

    public boolean setNextQA(String nextQA) {
        if(this.nextQA != null && this.nextQA.equals(nextQA)) {
            return false;
        } else if (this.nextQA == null && nextQA == null) {
            return false;
        }
        this.nextQA=nextQA;
        isUpdated = true;
        return true;
    }
}
