/*
 * Plain holder for one captured lead: the exhibition and attendee it belongs to, the chosen
 * products, notes, who took it and a timestamp. Each field has a getter and setter that store or
 * return the value with no checks, so nulls and any text pass through unchanged.
 */
package uk.co.zallalor.leadcapture.classes;

public class AttendeeInterest {

    private int     mId;
    private String  mExhibitionCode;
    private String  mAttendeeId;
    private String  mProducts;
    private String  mNotes;
    private String  mTakenBy;
    /**
     * The timestamp is kept as text and never parsed here, so whatever format is given to setTS
     * comes back unchanged from getTS.
     */
    private String  mTS;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getExhibitionCode() {
        return mExhibitionCode;
    }

    public void setExhibitionCode(String exhibitionCode) {
        mExhibitionCode = exhibitionCode;
    }

    public String getAttendeeId() {
        return mAttendeeId;
    }

    public void setAttendeeId(String attendeeId) {
        mAttendeeId = attendeeId;
    }

    public String getProducts() {
        return mProducts;
    }

    public void setProducts(String products) {
        mProducts = products;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public String getTakenBy() {
        return mTakenBy;
    }

    public void setTakenBy(String takenBy) {
        mTakenBy = takenBy;
    }

    public String getTS() {
        return mTS;
    }

    public void setTS(String TS) {
        mTS = TS;
    }
}
