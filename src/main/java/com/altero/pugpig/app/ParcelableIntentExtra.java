package com.altero.pugpig.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.altero.pugpig.util.PPLog;

import java.util.HashMap;

/**
 * Carries any object of this process in an intent. Only a key is written to a parcel; an intent
 * restored in a new process (after a crash) gives back a null object.
 */
public class ParcelableIntentExtra implements Parcelable {
    /**
     * Every object stays in this map for the life of the process. Nothing removes an entry.
     */
    private static final HashMap<Integer, Object> objects = new HashMap<Integer, Object>();
    private static int nextKey = 0;

    private final int key;
    private final Object object;

    public ParcelableIntentExtra(Object object) {
        synchronized (objects) {
            // Pre-increment makes the first key 1.
            key = ++nextKey;
            objects.put(key, object);
        }
        this.object = object;
    }

    private ParcelableIntentExtra(int key) {
        this.key = key;
        synchronized (objects) {
            // A key unknown to this process, as after a restart, gives a null object.
            this.object = objects.get(key);
        }
    }

    public Object object() {
        return object;
    }

    /**
     * Only logs. No intent is kept.
     */
    public static void pushIntent(String className) {
        PPLog.Log("ParcelableIntentExtra: intent pushed for %s", className);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
    }

    public static final Parcelable.Creator<ParcelableIntentExtra> CREATOR = new Parcelable.Creator<ParcelableIntentExtra>() {
        @Override
        public ParcelableIntentExtra createFromParcel(Parcel source) {
            return new ParcelableIntentExtra(source.readInt());
        }

        @Override
        public ParcelableIntentExtra[] newArray(int size) {
            return new ParcelableIntentExtra[size];
        }
    };
}
