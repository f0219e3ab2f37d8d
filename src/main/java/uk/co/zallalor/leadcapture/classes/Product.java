package uk.co.zallalor.leadcapture.classes;

/**
 * One of the exhibition's products that a lead can show interest in, as the product table hands
 * it over: its id and the name shown beside its tick box.
 */
public class Product {

    private int     mId;
    private String  mName;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
