package com.raltetra.android.hymnlyrics.hymnlyricslibrary;

import android.util.Log;

public class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getName();

	/**
	 * The id of the named resource in the R class of the package, e.g. R.layout.hymns for
	 * ("layout", "hymns"), or 0 when there is none.
	 */
	public static int getIdByName(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.e(TAG, "No resource " + type + "/" + name + " in " + packageName);
			return 0;
		}
	}

}
