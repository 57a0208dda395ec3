package com.obrilin.fddbscanner.tools;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries any object through a Bundle or an Intent within the same process. Only a key goes into
 * the Parcel; the object itself stays in a process-wide store. After the process has ended the key
 * finds nothing, and obj() returns null.
 */
public class Sharable<T> implements Parcelable {
	private static final Map<Integer, Object> STORE = new HashMap<Integer, Object>();
	private static int nextKey = 0;

	private final int key;
	private final T obj;

	public Sharable(T obj) {
		synchronized (STORE) {
			this.key = ++nextKey;
		}
		this.obj = obj;
	}

	private Sharable(int key, T obj) {
		this.key = key;
		this.obj = obj;
	}

	public T obj() {
		return obj;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		synchronized (STORE) {
			STORE.put(key, obj);
		}
		dest.writeInt(key);
	}

	public static final Parcelable.Creator<Sharable> CREATOR = new Parcelable.Creator<Sharable>() {
		@SuppressWarnings("unchecked")
		public Sharable createFromParcel(Parcel in) {
			int key = in.readInt();
			synchronized (STORE) {
				return new Sharable(key, STORE.get(key));
			}
		}

		public Sharable[] newArray(int size) {
			return new Sharable[size];
		}
	};
}
