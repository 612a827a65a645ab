/*
 * Holds the data of one row of the data list, with the fields that SortAdapter binds to each row
 * layout and the section label it sorts and groups by.
 */
package com.valbetor.tedatalistwidget;

/**
 * One row of the DatalistWidget: a name or the row fields given by script, and the section label
 * the row is sorted under.
 */
public class SortModel {
    private String name;
    /**
     * SortAdapter compares it with equals to find section starts and matches its upper-cased first
     * character for SideBar jumps.
     */
    private String sortLetters;
    /**
     * Passed unchanged to Glide as the image to load into the row icon.
     */
    private String imgSrc;
    /**
     * custName, custNameType, custPhone and custPhoneType fill the text views of the same names in
     * layouts 2 to 4.
     */
    private String custName;
    private String custNameType;
    private String custPhone;
    private String custPhoneType;
    public String custGroup;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSortLetters() { return sortLetters; }
    public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
    public String getImgSrc() { return imgSrc; }
    public void setImgSrc(String imgSrc) { this.imgSrc = imgSrc; }
    public String getCustName() { return custName; }
    public void setCustName(String custName) { this.custName = custName; }
    public String getCustNameType() { return custNameType; }
    public void setCustNameType(String custNameType) { this.custNameType = custNameType; }
    public String getCustPhone() { return custPhone; }
    public void setCustPhone(String custPhone) { this.custPhone = custPhone; }
    public String getCustPhoneType() { return custPhoneType; }
    public void setCustPhoneType(String custPhoneType) { this.custPhoneType = custPhoneType; }
}
