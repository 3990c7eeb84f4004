/*
 * Plain holder of one access number's fields, filled field by field through its setters. Language,
 * comment and displayed have setters but no getters here, so this class only writes them.
 */
package com.sydabex.common.models.DDIPhoneNumber;

/**
 * One audio access number of a conference, as DDIPhoneNumberListParser reads it.
 */
public class DDIPhoneNumber {

    /**
     * Every field stays null until its setter is called.
     */
    private String phoneNumber;
    private String language;
    private String country;
    private String countryCode;
    private String type;
    private String comment;
    private String displayed;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDisplayed(String displayed) {
        this.displayed = displayed;
    }
}
