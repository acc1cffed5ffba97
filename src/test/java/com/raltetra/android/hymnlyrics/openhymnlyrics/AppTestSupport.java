/*
 * Base class for the Robolectric tests, which drive the app through its real screens. start builds
 * the launcher activity, takes the intent it started and builds the main activity from it. It
 * keeps that activity's controller in a protected field that the other instance helpers read.
 * Those helpers act as a user would, through menu clicks, list-dialog picks and long presses. Most
 * of them end by idling the main looper, so posted work has run before the next assertion. waitFor
 * covers slower work by polling with short sleeps, and start must run before any helper that reads
 * controller.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.raltetra.android.openhymnlyrics.OpenHymnLyricsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app from its launcher, as a user does, and drives its menus and dialogs.
 */
public abstract class AppTestSupport {

	/**
	 * Set by start and replaced on each call. Instance helpers reach the activity through it, so
	 * calling them before start throws a NullPointerException.
	 */
	protected ActivityController<HymnLyricsPlusCoreActivity> controller;

	/** Opens the launcher, follows it into the main screen and waits for the songs. */
	protected HymnLyricsPlusCoreActivity start() {
		OpenHymnLyricsActivity launcher = Robolectric.setupActivity(OpenHymnLyricsActivity.class);
		// getNextStartedActivity hands back the intent the launcher started. Building the main
		// activity from it gives that activity the same action and extras it would get on a
		// device.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(HymnLyricsPlusCoreActivity.class, next).setup();
		// Loading counts as finished when no progress dialog is showing. A dismissed dialog stays
		// in the shown-dialogs list, which is why isShowing is checked as well.
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		return controller.get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(BooleanSupplier condition) {
		// Polls at most 500 times with a 20 ms sleep, about ten seconds in all. The looper is
		// idled on each pass so that callbacks posted from other threads get delivered.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A last idle and check after the loop lets a condition that came true during the final
		// sleep still pass, while a false one fails with "timed out".
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected HymnListAdapter list() {
		return (HymnListAdapter) controller.get().getListAdapter();
	}

	protected String titles() {
		StringBuilder titles = new StringBuilder();
		// Each title is followed by '|', so an empty list gives "" and a test can match one whole
		// title with contains("Title|").
		for (int i = 0; i < list().getCount(); i++) {
			titles.append(list().getHymn(i).getTitle()).append('|');
		}
		return titles.toString();
	}

	protected String filterLabel() {
		return ((TextView) controller.get().findViewById(R.id.filterCriteria)).getText().toString();
	}

	protected int position(String title) {
		for (int i = 0; i < list().getCount(); i++) {
			if (list().getHymn(i).getTitle().equals(title)) {
				return i;
			}
		}
		// Throwing AssertionError makes a missing title fail the test instead of yielding an index
		// such as -1.
		throw new AssertionError("not listed: " + title);
	}

	protected void menu(int itemId) {
		shadowOf(controller.get()).clickMenuItem(itemId);
		idle();
	}

	/** Picks the item with this label in the newest list dialog. */
	protected void choose(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items of the newest alert dialog; the label must match an item exactly, or the assertion
		// lists what was offered.
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		assertTrue(label + " not in " + items, items.contains(label));
		shadowOf(dialog).clickOnItem(items.indexOf(label));
		idle();
	}

	protected void longPress(String title) {
		int position = position(title);
		// Calls the activity's long-click handler directly, passing a null row view and using the
		// position as the item id.
		controller.get().onItemLongClick(controller.get().getListView(), null, position, position);
		idle();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

}
