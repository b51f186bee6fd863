package com.garvovex.mydolphin.data;

/**
 * A title and the value it stands for, such as a cycle time preset ("15.0", in 6-minute units).
 */
public class TitleValuePair {

    private final String mTitle;
    private final String mValue;

    public TitleValuePair(String title, String value) {
        mTitle = title;
        mValue = value;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIntValue() {
        return (int) Double.parseDouble(mValue);
    }
}
