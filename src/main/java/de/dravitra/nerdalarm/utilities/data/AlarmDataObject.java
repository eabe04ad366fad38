/*
 * Holds one alarm and lets it travel inside an intent or bundle as a Parcelable; only the active
 * flag can change after construction. writeToParcel and the Parcel constructor must use the same
 * order: four strings, the id as a long, then active as an int.
 */
package de.dravitra.nerdalarm.utilities.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alarm as stored in the alarm table; time is "HH:mm".
 */
public class AlarmDataObject implements Parcelable {

    private final String time;
    private final String name;
    private final String sound;
    private final String path;
    private final long id;
    private boolean active;

    public AlarmDataObject(String time, String name, String sound, String path, long id, boolean active) {
        this.time = time;
        this.name = name;
        this.sound = sound;
        this.path = path;
        this.id = id;
        this.active = active;
    }

    /**
     * Reads in the order writeToParcel writes; any int other than 1 becomes false.
     */
    private AlarmDataObject(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(),
                in.readInt() == 1);
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getSound() {
        return sound;
    }

    public String getPath() {
        return path;
    }

    public long getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(time);
        dest.writeString(name);
        dest.writeString(sound);
        dest.writeString(path);
        dest.writeLong(id);
        // A boolean travels as an int, 1 for true and 0 for false.
        dest.writeInt(active ? 1 : 0);
    }

    /**
     * Android uses CREATOR to rebuild the object, or an array of them, from a Parcel.
     */
    public static final Creator<AlarmDataObject> CREATOR = new Creator<AlarmDataObject>() {
        @Override
        public AlarmDataObject createFromParcel(Parcel in) {
            return new AlarmDataObject(in);
        }

        @Override
        public AlarmDataObject[] newArray(int size) {
            return new AlarmDataObject[size];
        }
    };
}
