/*
 * Models one step of a test: an ordered map of integer keys to text labels, display flags and a
 * progress percentage, and turns that percentage into one entry of the map. getPosition scales
 * progress to an index, and getValueSelected and the value getters read the key or label at that
 * index in the map's iteration order. Step is Parcelable, so writeToParcel and readFromParcel must
 * handle the fields in the same order, and CREATOR rebuilds a Step through the Parcel constructor.
 */
package com.pelnodor.model.test;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormedor.aam.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Step implements Parcelable {
    private static final String CLASSTAG = Step.class.getSimpleName();

	public String description;
	public String labelButton;
	public Map<Integer, String> keyValues = new LinkedHashMap<Integer, String>();

    public boolean showKey;
    public boolean showLabel;
    public int labelsToShow;
    public int progress;  // in percentage. Set to 50%

	public Step(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Stores the caller's map itself in place of the field's initial empty map. Entry order is
	 * whatever that map iterates in, and changes the caller makes to it later show up here.
	 */
	public Step(String description, String labelButton, Map<Integer, String> keyValues, boolean showKey, boolean showLabel, int labelsToShow) {
		super();
		this.description = description;
		this.labelButton = labelButton;
		this.keyValues = keyValues;
        this.showKey = showKey;
        this.showLabel = showLabel;
        this.labelsToShow = labelsToShow;
        this.progress = 50; // Set the default progress to 50%
	}

    /**
     * Chains to the five-argument constructor with showKey true and showLabel false, which in turn
     * sets labelsToShow to 2.
     */
    public Step(String description, String labelButton, Map<Integer, String> keyValues) {
        this(description, labelButton, keyValues, true, false);
    }

    public Step(String description, String labelButton, Map<Integer, String> keyValues, int labelsToShow) {
        this(description, labelButton, keyValues, true, false, labelsToShow);
    }

    public Step(String description, String labelButton, Map<Integer, String> keyValues, boolean showKey, boolean showLabel) {
        this(description, labelButton, keyValues, showKey, showLabel, 2);
    }

    /**
     * Copies the values into an array on every call and indexes it in iteration order. A position
     * outside 0 to size-1 throws ArrayIndexOutOfBoundsException, so on an empty map getLastValue
     * asks for index -1 and throws.
     */
    public String getValue(int position) {
        Object []values = keyValues.values().toArray();
        return values[position].toString();
    }

    public String getFirstValue() {
        return getValue(0);
    }

    public String getLastValue() {
        return getValue(keyValues.size() - 1);
    }

    /**
     * Reads the stored progress field rather than a parameter, and returns the key rather than the
     * label, unboxed to int. With progress 50 and keys 1, 2, 3, 4, the position is 2 and the
     * result is 3.
     */
    public int getValueSelected() {
        int position = getPosition(progress);
        Object []keys = keyValues.keySet().toArray();

        return (Integer)keys[position];
    }

    /**
     * The parameter hides the progress field, so the stored progress is neither read nor changed.
     * showKey chooses between the key as a decimal string and the label at the same position.
     */
    public String getValueSelected(int progress) {
        String value;

        int position = getPosition(progress);
        Log.d(CLASSTAG, "POSITION:" + position);

        if (showKey) {
            Object []keys = keyValues.keySet().toArray();
            value = Integer.toString((Integer)keys[position]);
        } else {
            Object []values = keyValues.values().toArray();
            value = (String) values[position];
        }

        return value;
    }

    private int getPosition(int progress) {
        int numberItems = keyValues.size();
        // Scales the percentage to an index. With progress 50 and 4 items, 50*4/100 = 2, the third
        // entry. At 100 with 4 items it would be 4, so it is held at the last entry.
        return Math.min(progress * numberItems / 100, numberItems - 1);
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in exactly the order writeToParcel writes: two strings, the map, two boxed
	 * booleans, then labelsToShow and progress.
	 */
	private void readFromParcel(Parcel source) {
		description = source.readString();
		labelButton = source.readString();
		// Read into a LinkedHashMap, so the entries keep the order they were written in.
		keyValues = new LinkedHashMap<Integer, String>();
		source.readMap(keyValues, Integer.class.getClassLoader());
        // The flags were written with writeValue, so they come back as Boolean objects and are
        // cast before unboxing.
        showKey = (Boolean)source.readValue(Boolean.class.getClassLoader());
        showLabel = (Boolean)source.readValue(Boolean.class.getClassLoader());
        labelsToShow = source.readInt();
        progress = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(labelButton);
		dest.writeMap(keyValues);
        dest.writeValue(showKey);
        dest.writeValue(showLabel);
        dest.writeInt(labelsToShow);
        dest.writeInt(progress);
	}

    /**
     * Android uses this CREATOR field to rebuild Steps from a Parcel, and each one goes through
     * the Parcel constructor and readFromParcel.
     */
    public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
        public Step createFromParcel(Parcel in) {
          return new Step(in);
        }
        public Step[] newArray(int size) {
          return new Step[size];
        }
    };

}
