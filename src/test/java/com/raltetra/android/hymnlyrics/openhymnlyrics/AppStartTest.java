/*
 * Starts the app under Robolectric through the inherited helpers start, titles, filterLabel, menu
 * and latestDialog. It then checks the first screen, the about dialog's texts and counts, and
 * where the rate action leads with and without an app that handles market links.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

	@Test
	public void launcherStartsMainScreenWithBuiltinSongsByTitle() {
		start();
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		// titles ends every title with a bar, so the eight built-in songs give eight bars, in
		// title order, and the filter starts at show all.
		assertEquals("Amazing Grace|Blessed Assurance|Holy, Holy, Holy|It Is Well with My Soul|"
				+ "Joy to the World|O God, Our Help in Ages Past|Rock of Ages|Silent Night|", titles());
		assertEquals("Show all", filterLabel());
	}

	/**
	 * Throws, and so fails the test, when the id isn't in the dialog or its view isn't a TextView.
	 */
	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutShowsVersionTextAndSongCounts() {
		start();
		menu(R.id.about);
		Dialog about = latestDialog();
		assertEquals("Version: 1.6", text(about, R.id.about_version));
		assertTrue(text(about, R.id.about_text).startsWith("Hymn lyrics to read"));
		// All eight songs are built-in and none is custom; with no filter, all eight are
		// displayed.
		assertEquals("8 songs in the database", text(about, R.id.about_total_songs));
		assertEquals("8 Built-in songs", text(about, R.id.about_builtin_songs));
		assertEquals("0 Custom songs", text(about, R.id.about_custom_songs));
		assertEquals("8 songs displayed", text(about, R.id.about_displayed_songs));
	}

	@Test
	public void rateOpensMarketOrTheWebPageWithoutMarketApp() {
		HymnLyricsPlusCoreActivity main = start();
		menu(R.id.rate_app);
		assertEquals("market://details?id=com.raltetra.android.openhymnlyrics",
				shadowOf(main).getNextStartedActivity().getDataString());

		String page = "http://play.google.com/store/apps/details?id=com.raltetra.android.openhymnlyrics";
		// With checkActivities on, Robolectric starts only intents that some activity can handle,
		// so the market link no longer resolves and the app falls back to the web page, which the
		// browser entry registered below answers.
		shadowOf(main.getApplication()).checkActivities(true);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
		menu(R.id.rate_app);
		assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
	}

}
