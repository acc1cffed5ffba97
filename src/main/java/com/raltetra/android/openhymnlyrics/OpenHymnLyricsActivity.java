/*
 * Fills the main screen's static fields with this app's song data, version and about text, then
 * starts the main screen and closes itself.
 */
package com.raltetra.android.openhymnlyrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.raltetra.android.hymnlyrics.openhymnlyrics.HymnLyricsPlusCoreActivity;

/**
 * The launcher: hands the song data to the main screen, starts it and closes.
 */
public class OpenHymnLyricsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These statics must be set before startActivity because DataLoader reads hymnLyricsData;
		// the application context stops them from holding this short-lived activity.
		HymnLyricsPlusCoreActivity.hymnLyricsData = new OpenHymnLyricsData(getApplicationContext());
		HymnLyricsPlusCoreActivity.version = getString(R.string.version);
		HymnLyricsPlusCoreActivity.aboutText = getString(R.string.about_text);

		Intent intent = new Intent(this, HymnLyricsPlusCoreActivity.class);
		intent.putExtra("launcher", getClass().getName());
		startActivity(intent);
		finish();
	}

}
