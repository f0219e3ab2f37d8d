package uk.co.zallalor.leadcapture.dialogs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One choice offered by DialogOption. Parcelable so that the options travel in the dialog's
 * arguments; the list shows each by its text.
 */
public class Option implements Parcelable {

    private final String mText;

    public Option(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mText);
    }

    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in.readString());
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };
}
