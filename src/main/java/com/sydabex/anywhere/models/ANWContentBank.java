/*
 * Holds one content bank document as plain strings: id, title, file name, size and creation time.
 * Each setter stores its value as given, with no parsing or checking, so a size or a time stays in
 * whatever text form the caller set.
 */
package com.sydabex.anywhere.models;

/**
 * One document of the conference's content bank (anw_GetContentBankList.aspx), as
 * ANWContentBankParser reads it.
 */
public class ANWContentBank {
    private String id;
    private String fileTitle;
    private String fileName;
    private String fileSize;
    private String creationTime;

    public void setId(String id) {
        this.id = id;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }
}
