/*
 * Loads font files from app assets by path and keeps each Typeface in one static table shared by
 * all callers, so later requests for the same path return the same object.
 */
package jp.co.dradania.chordanaplay.lib.Score;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class CachedTypefaces {
	private static final String TAG = "CachedTypefaces";
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c,String name) {
		synchronized (cache) {
			if (!cache.containsKey(name)) {
				Typeface t;
				try {
					t = Typeface.createFromAsset(c.getAssets(),name);
				} catch (Exception e) {
					Log.e(TAG, "Could not get typeface '"+name+"' because "+ e.getMessage());
					// A failed load is not put in the table, so the next call for that path tries
					// again.
					return null;
				}
				cache.put(name, t);
			}
			return cache.get(name);
		}
	}
}
