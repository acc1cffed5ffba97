/*
 * Runs the main hymn list screen. It fills the song database from the bundled data when needed,
 * shows the songs through HymnListAdapter with filters, sorting and a fast-scroll letter overlay,
 * and offers long-press actions, settings, custom-song editing, import and backup. Display
 * settings live in static fields: they are read from SharedPreferences in onCreate and onResume
 * and written in onPause, onStop and onDestroy. Dialogs are managed by id, so onCreateDialog
 * builds each one once unless it is removed, and onPrepareDialog refreshes it before each showing.
 * For that reason callers set songId or filterMode before calling showDialog. Bulk loading,
 * importing and backup run on worker threads that report to Handlers created with the activity;
 * those Handlers dismiss the shared progress dialog and reload the list.
 */
package com.raltetra.android.hymnlyrics.openhymnlyrics;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raltetra.android.hymnlyrics.hymnlyricslibrary.ChordUtil;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.IHymnLyricsData;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.ResourceUtil;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.StanzaUtil;
import com.raltetra.android.hymnlyrics.hymnlyricslibrary.StringUtil;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.database.DataLoader;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.model.HymnLyricsMO;
import com.raltetra.android.hymnlyrics.openhymnlyrics.data.service.HymnLyricsService;
import com.raltetra.android.hymnlyrics.openhymnlyrics.hotd.HotdAlarmManager;
import com.raltetra.android.hymnlyrics.openhymnlyrics.hotd.HotdAlarmReceiver;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registers itself as the list's long-click listener, so a long press on a row opens the per-hymn
 * action menu built in showClickMenu.
 */
public class HymnLyricsPlusCoreActivity extends ListActivity implements OnItemLongClickListener {

	private static final String TAG = HymnLyricsPlusCoreActivity.class.getName();

	/**
	 * Request codes passed to startActivityForResult from the custom-songs menu and matched again
	 * in onActivityResult to decide between import and backup.
	 */
	private static final int ACTIVITY_CHOOSE_LOAD_FILE = 1;
	
	private static final int ACTIVITY_CHOOSE_SAVE_FILE = 2;
	
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog the first time and
	 * onPrepareDialog updates it before every later showing.
	 */
	private static final int DIALOG_MESSAGE = 9;
	private static final int DIALOG_ABOUT = 10;
	private static final int DIALOG_SETTINGS = 11;
	private static final int DIALOG_FILTER = 12;
	private static final int DIALOG_CATEGORY = 13;
	private static final int DIALOG_RELOAD_DATA = 14;
	private static final int DIALOG_HYMN_INFO = 15;
	private static final int DIALOG_CUSTOM_SONG = 16;
	private static final int DIALOG_DELETE_CUSTOM = 17;
	private static final int DIALOG_DELETE_BUILTIN = 18;
	private static final int DIALOG_HYMN_NUMBER = 19;

	private static final int DIALOG_LVL_GOTOMARKET = 90;
	private static final int DIALOG_LVL_RETRY = 91;

	/**
	 * Request code used when asking for all of PERMISSIONS_REQUIRED at once.
	 */
	private static final int REQUEST_PERMISSIONS = 100;

	/**
	 * Name of the SharedPreferences file that readInstanceState and writeInstanceState both use,
	 * so the two must agree on it.
	 */
	private static final String PREFERENCES_FILE = "HymnLyricsPlus";

	/**
	 * Set in onCreate; the static startVideo starts its browser intent through this instance
	 * because a static method has no activity of its own.
	 */
	private static HymnLyricsPlusCoreActivity mActivity;

	/**
	 * Additional information printed in the about dialog.
	 */
	public static String contributersText;
	public static String aboutText;
	public static String privacyText;
	public static String supportText;
	public static Typeface typeface;
	public static String fontName;
	public static IHymnLyricsData hymnLyricsData;
	public static String version;
	public static String launcherExtra;
	public static String languageExtra;
	public static String languageCode;
	public static Locale locale;

	/**
	 * One progress dialog shared by built-in loading, import and backup; each start replaces it,
	 * and the worker threads and their Handlers dismiss whichever one is current.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Base text size; the jump box uses it multiplied by scaleFactor, while the hymn info dialog
	 * uses it unscaled.
	 */
	public static float fontSizeText = 16;
	public static float fontSizeTitle = 18;

	private Spinner spinner;
	private ArrayAdapter<CharSequence> spinnerAdapter;
	/**
	 * Position in the size spinner, persisted with the other settings; spinnerFontSelection holds
	 * the label chosen in the spinner and is mapped to scaleFactor when the settings dialog
	 * closes.
	 */
	private int spinnerFontPosition;
	private String spinnerFontSelection;
	private Spinner fontSizeSpinner;
	private Spinner styleSpinner;

	private CheckBox refrainBetweenStanzasCheckBox;
	/**
	 * Each setting is a static flag paired with a preference key: its checkbox writes the flag at
	 * once, and writeInstanceState persists it.
	 */
	static boolean refrainBetweenStanzas;
	private static final String REFRAIN_BETWEEN_STANZAS = "refrainBetweenStanzas";

	private CheckBox showChordsCheckBox;
	static boolean showChords;
	private static final String SHOW_CHORDS = "showChords";

	private CheckBox showHymnNumbersCheckBox;
	static boolean showHymnNumbers;
	private static final String SHOW_HYMN_NUMBER = "showHymnNumber";

	private CheckBox openHymnInNewScreenCheckBox;
	static boolean openHymnInNewScreen;
	private static final String OPEN_HYMN_IN_NEW_SCREEN = "openHymnInNewScreen";

	private CheckBox notifyHotdCheckBox;
	static boolean notifyHotd;
	private static final String HYMN_OF_THE_DAY = "hymnOfTheDay";
	/**
	 * Non-null only while a receiver is registered; unregisterAlarm relies on this to avoid
	 * unregistering twice.
	 */
	private BroadcastReceiver receiver;

	private EditText youtubeEditText;

	/**
	 * Index into R.array.styles, passed to Colors to pick background, text and divider colours.
	 */
	static int style;
	private static final String STYLE_SETTING_POS = "styleSettingPosition";
	private static final int DEFAULT_STYLE_SETTING_POS = 0;

	/**
	 * Application context kept for the static helpers setFavoriteFlag, createShareIntent and
	 * startVideo, which have no instance to call on.
	 */
	private static Context context;

	/**
	 * Appended to both the store and web links in the rate, share and purchase paths.
	 */
	public static String packageName = "com.raltetra.android.openhymnlyrics";

	/**
	 * Last ACTION_DOWN position; dispatchTouchEvent sets it to -1 on ACTION_UP, and the scroll
	 * listener reads touchX to decide whether the letter overlay is shown.
	 */
	private float touchX;
	private float touchY;

	private static final String FONT_SETTING_POS = "fontSettingPosition";

	private static final int DEFAULT_FONT_SETTING_POS = 2;

	/**
	 * Floating view added straight to the window manager in onCreate and removed in onDestroy; it
	 * shows the first letter of the top visible title while the list scrolls.
	 */
	private TextView overlay;

	private static final String SCALE_FACTOR = "scaleFactor";
	/**
	 * Multiplier derived from the size spinner label when the settings dialog closes; 1 means the
	 * base size.
	 */
	static float scaleFactor = 1;

	private static final String YOUTUBE_SEARCH = "youtubeSearch";
	
	/**
	 * Extra words the user adds to every video search; startVideo appends them after the hymn
	 * title.
	 */
	static String youtubeSearch = "";

	private static final String VALID_LICENSE = "check";

	static String validLicense = "";

	ScaleGestureDetector scaleGestureDetector;

	/**
	 * Controls whether the custom-songs menu item is shown and whether DIALOG_CUSTOM_SONG can be
	 * built.
	 */
	public static boolean ENABLE_CUSTOM_SONGS = true;

	private static final String SORT_BY = "sortBy";

	/**
	 * Either Sort.TITLE or Sort.HYMN_NUMBER; it is passed to every adapter query and reload so the
	 * list keeps one order.
	 */
	static int sortBy;

	private static final String LANGUAGE_EXTRA = "language";

	private static final String LAUNCHER_EXTRA = "launcher";

	public static String SONGS_CUSTOM_FILE = "OpenHymnLyricsCustom.txt";
	public static String SONGS_FAVORITES_FILE = "OpenHymnLyricsFavorites.txt";
	public static String SONGS_TITLE_FILE = "OpenHymnLyricsTitles.txt";
	public static String SONGS_NUMBERS_FILE = "OpenHymnLyricsNumbers.txt";
	
	private static final String FILTER_TEXT = "filterText";
	
	/**
	 * Song targeted by the edit dialogs: -1 means a new custom song, any other value is the row to
	 * edit; it is set from the long-press menu or the Add Song item before showDialog is called.
	 */
	private int songId = -1;

	private static final String MESSAGE = "Message";
	
	/**
	 * Filter modes stored in filterMode; setFilterCriteriaText turns each one into the label shown
	 * above the list.
	 */
	public static final int FILTER_MODE_ALL = 0;
	public static final int FILTER_MODE_FAVORITES = 1;
	public static final int FILTER_MODE_TITLE = 2;
	public static final int FILTER_MODE_LYRICS = 3;
	public static final int FILTER_MODE_TITLE_LYRICS = 4;
	public static final int FILTER_MODE_CATEGORY = 5;
	public static final int FILTER_MODE_AUTHOR = 6;
	public static final int FILTER_MODE_CHORDS = 7;
	public static final int FILTER_MODE_POPULAR_WITH_NO_CHORDS = 8;
	public static final int FILTER_MODE_CUSTOM_SONGS = 9;
	public static final int FILTER_MODE_BUILTIN_SONGS = 10;

	/**
	 * Current filter mode, set by the search and category menus before the list is reloaded or a
	 * filter dialog is shown.
	 */
	public static int filterMode;

	public static String filterText;

	private LinearLayout topLayout;
	
	public static HymnListAdapter hymnListAdapter;

	public ListView lv;

	/**
	 * First visible row saved in onPause and restored in onResume, so the list returns to the same
	 * place after the reload done on resume.
	 */
	private int listOffset;

	private Handler mHandler;
	
	/**
	 * Requested together whenever read access to external storage is missing.
	 */
	private static final String[] PERMISSIONS_REQUIRED = { Manifest.permission.READ_EXTERNAL_STORAGE, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.INTERNET
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "Lifecycle: onCreate");

		// Extras are read before readInstanceState, so a launcher or language value already stored
		// in preferences replaces the one taken from the intent here.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String value = extras.getString(LAUNCHER_EXTRA, null);
			if (value != null) {
				launcherExtra = value;
			}
			value = extras.getString(LANGUAGE_EXTRA, null);
			if (value != null) {
				languageExtra = value;
			}
		}

		// These static references are set before anything else, because the static helpers and the
		// settings reader use them.
		mActivity = this;

		context = getApplicationContext();

		// Get the current settings
		readInstanceState(this);

		if (hymnLyricsData == null) {
			// The song data is set by the launcher, so start the launcher again.
			try {
				Log.i(TAG, "Relaunching activity " + launcherExtra);
				Intent intent = new Intent(this, Class.forName(launcherExtra));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			finish();
		}

		// Set the locale
		setLocale();

		// The overlay is neither focusable nor touchable, so touches pass through it to the list;
		// being translucent, it can float over the rows.
		overlay = (TextView) View.inflate(this, R.layout.overlay, null);
		WindowManager wm = getWindowManager();
		wm.addView(overlay, new WindowManager.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT));

		// Asks for permissions first and then fills the database; initializeSongData may start a
		// background load whose completion message refreshes the list built further down.
		checkPermissions();

		initializeSongData();

		// The layout is looked up by name in the running package rather than by a fixed id.
		setContentView(ResourceUtil.getIdByName(getPackageName(),
				"layout", "hymns"));
		
		topLayout = (LinearLayout)findViewById(R.id.toplayout);

		// Loads the font from the assets fonts folder when fontName is set; if loading throws,
		// typeface keeps whatever value it had before.
		try {
			if (fontName != null) {
				typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
				Log.i(TAG, "Loaded font " + fontName);
			} else {
				Log.i(TAG, "Using default font");
				typeface = Typeface.DEFAULT;
			}
		} catch (Exception e) {
			Log.i(TAG, "Could not load font " + fontName);
			e.printStackTrace();
		}

		// With the hymn-of-the-day setting on, the alarm is scheduled and its receiver registered
		// on every start, and registerAlarm drops any earlier registration.
		if (notifyHotd) {
			new HotdAlarmManager(getApplicationContext()).setupAlarm();

			registerAlarm();
		}

		// Each new screen starts unfiltered: all songs in the saved sort order, with the filter
		// label reset to match.
		hymnListAdapter = new HymnListAdapter(this, this);
		hymnListAdapter.retrieveAll(sortBy);
		filterMode = FILTER_MODE_ALL;
		setFilterCriteriaText(FILTER_MODE_ALL, null);

		setListAdapter(hymnListAdapter);

		lv = getListView();
		lv.setOnItemLongClickListener(this);

		lv.setDivider(Colors.getDivider(style));
		lv.setDividerHeight(1);

		lv.setOnScrollListener(new OnScrollListener() {

			boolean visible = false;

			// A touch scroll that starts within 100 pixels of the right edge turns the letter
			// overlay on. For example, with a width of 1080 and touchX at 1000, the distance is
			// 80, so the overlay shows. Going idle hides it again.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideKeyboard();
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					if ((lv.getWidth() - (int) touchX) > 100) {
						visible = false;
					} else {
						visible = true;
					}
				} else if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					overlay.setVisibility(View.INVISIBLE);
					visible = false;
				}
			}

			// While the overlay is on, it shows the first character of the title of the top
			// visible row.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (visible) {
					HymnLyricsMO hymn = hymnListAdapter.getHymn(firstVisibleItem);
					String letter = hymn.getTitle().substring(0, 1);
					if (letter.equals("\u00A1") || letter.equals("\u00BF")) {
						// Skip the leading inverted punctuation mark
						letter = hymn.getTitle().substring(1, Math.min(2, hymn.getTitle().length()));
					}
					overlay.setText(letter);
					overlay.setVisibility(View.VISIBLE);
				}
			}
		});

		this.getWindow().getDecorView()
				.setBackgroundColor(Colors.getBackgroundColor(style));

		TextView filterCriteria = (TextView) findViewById(R.id.filterCriteria);
		filterCriteria.setBackgroundColor(Colors.getBackgroundColor(style));
		filterCriteria.setTextColor(Colors.getTextColor(style));

		// Each edit of the jump box asks the adapter to scroll to the typed text, so no search
		// button is needed.
		EditText jumpTo = (EditText) findViewById(R.id.jumpToBox);
		jumpTo.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				hymnListAdapter.scrollTo(s.toString());
			}
		});
		jumpTo.setBackgroundColor(Colors.getBackgroundColor(style));
		jumpTo.setTextColor(Colors.getTextColor(style));
		jumpTo.setHintTextColor(Colors.getTextColor(style));

		// If called from an intent, go to a specific song
		if (extras != null) {
			// getInt returns 0 when the extra is absent, so only a positive open_id opens a single
			// hymn screen.
			int id = extras.getInt("open_id");
			if (id > 0) {
				showSingleHymn(id);
			}
		}

		checkStorageState();
	}

	/**
	 * Only the read permission is checked, but when it is missing all three entries in
	 * PERMISSIONS_REQUIRED are requested together.
	 */
	private void checkPermissions() {
		// Check if we already have the permission
		if ((checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)) {
				// We need to request permission
				requestPermissions(PERMISSIONS_REQUIRED, REQUEST_PERMISSIONS);
		}
	}
	
	/**
	 * Decides whether to load the built-in songs. If there are no built-in rows but there are
	 * custom ones, nothing is added, so a database left with only custom songs stays that way.
	 * Otherwise the built-in row count is compared with the bundled data size, and any difference
	 * starts loadBuiltinData. For example, an empty database has 0 built-in and 0 custom rows, so
	 * it takes the loading path. Any exception is only logged.
	 */
	private void initializeSongData() {
		// Check if there are any songs in the database.
		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		int customSongCount = service.getCustomCount();
		if (service.getCountWithoutCustom() ==  0 && customSongCount > 0) {
			Log.d(TAG, "Do not initialize the database");
			// Only custom songs are present: do not add the built-in songs
		} else {
			if (hymnLyricsData != null) {
				Log.d(TAG, "Initialize the database");
				ArrayList<HymnLyricsMO> dataSets;
				try {
					// Add all songs
					dataSets = DataLoader.getAllInsertDataSets();
					if (service.getCountWithoutCustom() != dataSets.size()) {
						// The database needs to be updated with new built-in songs
						loadBuiltinData();
					}
				} catch (Exception e) {
					Log.e(TAG, String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shows a horizontal progress dialog and starts the loader thread; the thread reports
	 * percentages to builtinLoaderHandler, which runs on the UI thread.
	 */
	private void loadBuiltinData() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.Initializing_data));
		progressDialog.setProgress(0);
		progressDialog.show();
		new BuiltinLoaderThread(builtinLoaderHandler).start();
	}

	/**
	 * Builds the about text as HTML, adding each optional part followed by a line break only when
	 * it is set. The links become clickable through LinkMovementMethod.
	 */
	private Dialog createAboutDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.about);
		dialog.setTitle(getString(R.string.About));
		dialog.setCancelable(true);
		TextView versionText = (TextView) dialog
				.findViewById(R.id.about_version);
		versionText.setText(getString(R.string.Version) + ": " + version);
		TextView tv = (TextView) dialog.findViewById(R.id.about_text);
		String text = "";
		if (aboutText != null) {
			text += aboutText + "<br/>";
		}
		if (supportText != null) {
			text += supportText + "<br/>";
		}
		if (privacyText != null) {
			text += privacyText + "<br/>";
		}
		if (contributersText != null) {
			text += getString(R.string.Contributors) + ":<br/>"
					+ contributersText + "<br/>";
		}

		tv.setText(Html.fromHtml(text, null, null));

		tv.setMovementMethod(LinkMovementMethod.getInstance());
		Button ok = (Button) dialog.findViewById(R.id.okButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_ABOUT);
			}
		});
		return dialog;
	}

	/**
	 * Builds the settings dialog once. Spinners and checkboxes write their static settings as soon
	 * as they change; the dismiss listener then applies the visual changes and reloads the list.
	 */
	private Dialog createSettingDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.settings);
		dialog.setTitle(getString(R.string.Settings));
		dialog.setCancelable(true);
		// The spinner blocks are skipped when the layout has no such view; the checkboxes further
		// down are used without that check.
		fontSizeSpinner = (Spinner) dialog.findViewById(R.id.fontSizeSpinner);
		if (fontSizeSpinner != null) {
			spinnerAdapter = ArrayAdapter.createFromResource(
					getApplicationContext(), R.array.sizes,
					android.R.layout.simple_spinner_dropdown_item);
			fontSizeSpinner.setAdapter(spinnerAdapter);
			fontSizeSpinner.setSelection(spinnerFontPosition);
			fontSizeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long row) {
							spinnerFontPosition = pos;
							spinnerFontSelection = parent.getItemAtPosition(pos).toString();
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}
		styleSpinner = (Spinner) dialog.findViewById(R.id.styleSpinner);
		if (styleSpinner != null) {
			spinnerAdapter = ArrayAdapter.createFromResource(
					getApplicationContext(), R.array.styles,
					android.R.layout.simple_spinner_dropdown_item);
			styleSpinner.setAdapter(spinnerAdapter);
			styleSpinner.setSelection(style);
			styleSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parent,
								View view, int pos, long row) {
							style = pos;
						}

						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
		}

		refrainBetweenStanzasCheckBox = (CheckBox) dialog
				.findViewById(R.id.refrainBetweenStanzasCheckBox);
		refrainBetweenStanzasCheckBox.setChecked(refrainBetweenStanzas);
		refrainBetweenStanzasCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							refrainBetweenStanzas = true;
						} else {
							refrainBetweenStanzas = false;
						}
					}

				});

		showHymnNumbersCheckBox = (CheckBox) dialog.findViewById(R.id.showHymnNumbersCheckbox);
		showHymnNumbersCheckBox.setChecked(showHymnNumbers);
		showHymnNumbersCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					showHymnNumbers = true;
					// Showing hymn numbers also switches sorting: by number when numbers are
					// shown, by title otherwise.
					sortBy = Sort.HYMN_NUMBER;
				} else {
					showHymnNumbers = false;
					sortBy = Sort.TITLE;
				}
			}
		});

		openHymnInNewScreenCheckBox = (CheckBox) dialog.findViewById(R.id.openHymnInNewScreenCheckbox);
		openHymnInNewScreenCheckBox.setChecked(openHymnInNewScreen);
		openHymnInNewScreenCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							openHymnInNewScreen = true;
							((HymnListAdapter) getListAdapter()).collapseHymns();
							((HymnListAdapter) getListAdapter()).notifyDataSetChanged();
						} else {
							openHymnInNewScreen = false;
						}
					}
				});

		showChordsCheckBox = (CheckBox) dialog.findViewById(R.id.showChordsCheckbox);
		showChordsCheckBox.setChecked(showChords);
		showChordsCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					showChords = true;
				} else {
					showChords = false;
				}
			}
		});

		notifyHotdCheckBox = (CheckBox) dialog.findViewById(R.id.notifyHotdCheckbox);
		notifyHotdCheckBox.setChecked(notifyHotd);
		notifyHotdCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					notifyHotd = true;
					new HotdAlarmManager(getApplicationContext()).setupAlarm();
					
					registerAlarm();

					Toast.makeText(getApplicationContext(),
							"Activated Hymn Of The Day", Toast.LENGTH_LONG)
							.show();
				} else {
					notifyHotd = false;
					
					new HotdAlarmManager(getApplicationContext()).cancel();
					
					unregisterAlarm();

					Toast.makeText(getApplicationContext(),
							"Deactivated Hymn Of The Day", Toast.LENGTH_LONG)
							.show();
				}
			}

		});

		youtubeEditText = (EditText) dialog.findViewById(R.id.youtubeSearchText);
		youtubeEditText.setText(youtubeSearch);

		Button reloadData = ((Button) dialog.findViewById(R.id.reloadData));
		if (reloadData != null) {
			reloadData.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_SETTINGS);
					HymnLyricsPlusCoreActivity.this.showDialog(DIALOG_RELOAD_DATA);
				}
			});
		}
		Button deleteCustom = ((Button) dialog.findViewById(R.id.deleteCustom));
		if (deleteCustom != null) {
			deleteCustom.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_SETTINGS);
					HymnLyricsPlusCoreActivity.this.showDialog(DIALOG_DELETE_CUSTOM);
				}
			});
		}
		Button deleteBuiltin = ((Button) dialog.findViewById(R.id.deleteBuiltin));
		if (deleteBuiltin != null) {
			deleteBuiltin.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_SETTINGS);
					HymnLyricsPlusCoreActivity.this.showDialog(DIALOG_DELETE_BUILTIN);
				}
			});
		}
		Button ok = ((Button) dialog.findViewById(R.id.okButton));
		if (ok != null) {
			ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_SETTINGS);
				}
			});
		}

		// Runs however the dialog closes, whether by OK, back or switching to another dialog. It
		// maps the size label to scaleFactor (XS 0.7, S 0.85, M or unknown 1, L 1.25, XL 1.5), so
		// with L the jump box text becomes 16 × 1.25 = 20. It then recolours the views and reloads
		// the list in the current sort order.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				if (spinnerFontSelection == null) {
					scaleFactor = 1;
				} else if (spinnerFontSelection.equals("XS")) {
					scaleFactor = 0.7f;
				} else if (spinnerFontSelection.equals("S")) {
					scaleFactor = 0.85f;
				} else if (spinnerFontSelection.equals("M")) {
					scaleFactor = 1;
				} else if (spinnerFontSelection.equals("L")) {
					scaleFactor = 1.25f;
				} else if (spinnerFontSelection.equals("XL")) {
					scaleFactor = 1.5f;
				} else {
					scaleFactor = 1;
				}

				TextView filterCriteria = (TextView) findViewById(R.id.filterCriteria);
				filterCriteria.setBackgroundColor(Colors
						.getBackgroundColor(style));
				filterCriteria.setTextColor(Colors.getTextColor(style));

				EditText jumpTo = (EditText) findViewById(R.id.jumpToBox);
				float size = fontSizeText * scaleFactor;
				jumpTo.setTextSize(size);
				jumpTo.setBackgroundColor(Colors.getBackgroundColor(style));
				jumpTo.setTextColor(Colors.getTextColor(style));
				jumpTo.setHintTextColor(Colors.getTextColor(style));

				HymnLyricsPlusCoreActivity.this
						.getWindow()
						.getDecorView()
						.setBackgroundColor(Colors.getBackgroundColor(style));

				// When the style's background colour is 0, the list's cache colour hint is also
				// set to 0.
				if (Colors.getBackgroundColor(style) == 0) {
					lv.setCacheColorHint(0);
				}

				lv.setDivider(Colors.getDivider(style));
				lv.setDividerHeight(1);

				// The video search words are taken from the text field only here, so edits count
				// only when the dialog closes.
				youtubeSearch = youtubeEditText.getText().toString();

				topLayout.setBackgroundColor(Colors.getBackgroundColor(style));
				
				hymnListAdapter.reloadData(sortBy);
			}

		});
		return dialog;
	}

	private String getDeviceIdHash() {
		String android_id = "Ex20:15." + getAndroidDeviceId().hashCode();
		return android_id;
	}

	private String getAndroidDeviceId() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String androidId;
		androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);

		UUID uuid = new UUID(androidId.hashCode(), 0L);
		
		return uuid.toString();
	}

	/**
	 * Maps the storage state read when the activity was constructed to two flags: mounted sets
	 * both, read-only sets only the available flag, and any other state clears both.
	 */
	private void checkStorageState() {
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
		    mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
		    mExternalStorageAvailable = true;
		    mExternalStorageWriteable = false;
		} else {
		    mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}
	
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	String storageState = Environment.getExternalStorageState();

	/**
	 * Records where each gesture starts so the scroll listener can tell a drag near the right
	 * edge; the event is always passed on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			touchX = ev.getX();
			touchY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_UP: {
			touchX = -1;
			touchY = -1;
			break;
		}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Unregisters any earlier receiver first, so at most one HOTD_ALARM receiver is registered by
	 * this activity.
	 */
	private void registerAlarm() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("HOTD_ALARM");

		unregisterAlarm();
		receiver = new HotdAlarmReceiver();

		registerReceiver(receiver, intentFilter);
	}

	/**
	 * The null check and the reset keep unregisterReceiver from being called for a receiver that
	 * is not registered, which Android rejects with an exception.
	 */
	private void unregisterAlarm() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Built once as a managed dialog; onPrepareDialog later refills the fields for the current
	 * songId, and the save button reads the songId field, not this parameter.
	 */
	public Dialog createCustomSongDialog(final int songId) {
		final Dialog dialog = new Dialog(this);
		final HymnLyricsService service = new HymnLyricsService(this);
		dialog.setContentView(R.layout.add_edit_song);
		dialog.setTitle(getString(R.string.Custom_Song));
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		final EditText title = (EditText) dialog.findViewById(R.id.titleInput);
		final EditText author = (EditText) dialog.findViewById(R.id.authorInput);
		final EditText lyrics = (EditText) dialog.findViewById(R.id.lyricsInput);
		final EditText hymnNumber = (EditText) dialog.findViewById(R.id.hymnNumberInput);

		final EditText hymnCategory = (EditText) dialog.findViewById(R.id.hymnCategoryInput);
		if (songId > 0) {
			HymnLyricsMO customSong = service.retrieveById(songId);
			if (customSong != null) {
				title.setText(customSong.getTitle());
				author.setText(customSong.getAuthor());
				lyrics.setText(customSong.getLyrics());
				hymnNumber.setText(customSong.getHymnNumber().toString());
				hymnCategory.setText(customSong.getKeywords());
			}
		}

	    Button save = ((Button) dialog.findViewById(R.id.song_save));
	    save.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	    	  boolean success = true;
	    	  Bundle bundle = new Bundle();
	    	  // A blank title or blank lyrics shows a message dialog and stops the save; the title
	    	  // is checked first, so only one message appears.
	    	  if (title.getText().toString().equals("")) {
	    		  bundle.putString(MESSAGE, "Please enter a title");
	    		  showDialog(DIALOG_MESSAGE, bundle);
	    		  success = false;
	    	  }
	    	  else if (lyrics.getText().toString().equals("")) {
	    		  bundle.putString(MESSAGE, "Please enter the lyrics");
	    		  showDialog(DIALOG_MESSAGE, bundle);
	    		  success = false;
	    	  }
	    	  
	    	  // A blank or non-numeric number field leaves Sort.MAX, which the prepare step later
	    	  // shows as an empty field.
	    	  Integer number = Sort.MAX;
	    	  try {
	    		  number = Integer.valueOf(hymnNumber.getText().toString());
	    	  } catch (Exception e) {
	    	  }

	    	  if (success) {
	    		  HymnLyricsService service = new HymnLyricsService(getApplicationContext());

	    		  HymnLyricsMO customSong = new HymnLyricsMO();
		    	  customSong.setTitle(title.getText().toString());
		    	  customSong.setAuthor(author.getText().toString());
		    	  customSong.setLyrics(lyrics.getText().toString());
		    	  customSong.setHymnNumber(number);
		    	  customSong.setKeywords(hymnCategory.getText().toString());
		    	  customSong.setUserSong(true);
		    	  // A negative id means a new song; any other id updates that row in place. The
		    	  // field is read, not the parameter, because the managed dialog is built once.
		    	  if (HymnLyricsPlusCoreActivity.this.songId < 0) {
		    		  service.create(customSong);
		    		  HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_CUSTOM_SONG);
		    			
		    			hymnListAdapter.reloadData(sortBy);
		    		  Toast.makeText(getApplicationContext(), "Added custom song", Toast.LENGTH_LONG)
		    			.show();
		    	  } else {
		    		  customSong.setId(HymnLyricsPlusCoreActivity.this.songId);
		    		  // The stored favorite flag is copied onto the new object so that saving an
		    		  // edit does not clear it.
		    		  customSong.setFavorite(service.retrieveById(customSong.getId()).isFavorite());
		    		  service.update(customSong);
		    		  HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_CUSTOM_SONG);
		    			
		    			hymnListAdapter.reloadData(sortBy);
		    		Toast
						.makeText(getApplicationContext(), "Updated custom song", Toast.LENGTH_LONG)
						.show();
		    	  }
		    	  // The category list is rebuilt from all stored keywords, so a new keyword
		    	  // appears the next time the category dialog is shown.
		    	  hymnLyricsData.setCategories(service.getAllKeywords());
		    	  hymnListAdapter.reloadData(sortBy);
	    	  }
	      }
	    });
	    Button cancel = ((Button) dialog.findViewById(R.id.song_cancel));
	    cancel.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	    	  HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_CUSTOM_SONG);
	      }
	    });
	    return dialog;
	}

	/**
	 * Edits only the number of the song in the songId field; the dialog is built once and refilled
	 * in onPrepareDialog.
	 */
	public Dialog createEditNumberDialog() {
		final Dialog dialog = new Dialog(this);
		final HymnLyricsService service = new HymnLyricsService(this);

		dialog.setContentView(R.layout.edit_hymn_number);
		dialog.setTitle(R.string.Edit_Song_Number);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		final EditText hymnNumber = (EditText) dialog.findViewById(R.id.hymnNumberInput);

	    Button save = ((Button) dialog.findViewById(R.id.song_save));
	    save.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	    	  HymnLyricsService service = new HymnLyricsService(getApplicationContext());

	    	  HymnLyricsMO customSong = service.retrieveById(songId);

	    	  int number = Sort.MAX;
	    	  try {
	    		  number = Integer.parseInt(hymnNumber.getText().toString());
	    	  } catch (Exception e) {
	    	  }
	    	  // Both an unparsable entry and 0 are stored as Sort.MAX, the same value that
	    	  // onPrepareDialog shows as an empty field.
	    	  if (number == 0) {
	    		  number = Sort.MAX;
	    	  }
	    	  customSong.setHymnNumber(number);
    		  service.update(customSong);
	    	  HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_HYMN_NUMBER);

	    	  hymnListAdapter.reloadData(sortBy);
  		  
	    	  Toast.makeText(getApplicationContext(), "Updated hymn number", Toast.LENGTH_LONG)
	    		.show();
	      }
	    });
	    Button cancel = ((Button) dialog.findViewById(R.id.song_cancel));
	    cancel.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	    	  HymnLyricsPlusCoreActivity.this.dismissDialog(DIALOG_HYMN_NUMBER);
	      }
	    });
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu); 
	    
	    if (ENABLE_CUSTOM_SONGS) {
			MenuItem customSongs = menu.findItem(R.id.custom_songs);
			customSongs.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			showDialog(DIALOG_ABOUT);
			return true;
		} else if (item.getItemId() == R.id.settings) {
			showDialog(DIALOG_SETTINGS);
			return true;
		} else if (item.getItemId() == R.id.custom_songs) {
			if (ENABLE_CUSTOM_SONGS) {
				showCustomSongsMenu();
			}
			return true;
		} else if (item.getItemId() == R.id.filters) {
			showSearchMenu();
			return true;
		} else if (item.getItemId() == R.id.rate_app) {
			// Tries the market: URI first and falls back to the web store page when starting it
			// throws, for example when no app handles market links.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + packageName));
				startActivity(intent);
			} catch (Exception anfe) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id="
								+ packageName));
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (openHymnInNewScreen) {
			// Close all the hymns before opening a new screen
			((HymnListAdapter) getListAdapter()).collapseHymns();
			((HymnListAdapter) getListAdapter()).notifyDataSetChanged();
			
			showSingleHymn(((HymnListAdapter) getListAdapter()).getHymn(
					position).getId());
		} else {
			((HymnListAdapter) getListAdapter()).toggle(position);
		}
	}

	/**
	 * Reads the full song by id and hands its fields to SingleHymnActivity as intent extras.
	 */
	private void showSingleHymn(int hymnId) {
		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		HymnLyricsMO mo = service.retrieveById(hymnId);
	    Intent detailsIntent = new Intent(this, SingleHymnActivity.class);
	    detailsIntent.putExtra("id", mo.getId());
	    detailsIntent.putExtra("title", mo.getTitle());
	    detailsIntent.putExtra("author", mo.getAuthor());
	    detailsIntent.putExtra("lyrics", mo.getLyrics());
	    detailsIntent.putExtra("favorite", mo.isFavorite());
	    startActivity(detailsIntent);	
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog);

		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		switch (id) {
		case DIALOG_ABOUT: {
			TextView tv = (TextView) dialog.findViewById(R.id.about_total_songs);
			tv.setText(service.getCount() + " " + getString(R.string.total_songs_in_database));
			tv = (TextView) dialog.findViewById(R.id.about_builtin_songs);
			tv.setText(service.getCountWithoutCustom() + " " + getString(R.string.Builtin_songs));
			tv = (TextView) dialog.findViewById(R.id.about_custom_songs);
			tv.setText(service.getCustomCount() + " " + getString(R.string.Custom_Songs));
			tv = (TextView) dialog.findViewById(R.id.about_displayed_songs);
			tv.setText(this.hymnListAdapter.getCount()
					+ " " + getString(R.string.songs_displayed));
			break;
		}
		case DIALOG_SETTINGS: {
			// The settings controls are reset from the static values, which the search menu,
			// onResume or a built-in reload may have changed since the dialog was built.
			this.openHymnInNewScreenCheckBox = (CheckBox) dialog.findViewById(R.id.openHymnInNewScreenCheckbox);
			this.openHymnInNewScreenCheckBox.setChecked(openHymnInNewScreen);
			showChordsCheckBox = (CheckBox) dialog.findViewById(R.id.showChordsCheckbox);
			showChordsCheckBox.setChecked(showChords);
			notifyHotdCheckBox = (CheckBox) dialog.findViewById(R.id.notifyHotdCheckbox);
			notifyHotdCheckBox.setChecked(notifyHotd);
			fontSizeSpinner = (Spinner) dialog.findViewById(R.id.fontSizeSpinner);
			fontSizeSpinner.setSelection(spinnerFontPosition);
			styleSpinner = (Spinner) dialog.findViewById(R.id.styleSpinner);
			styleSpinner.setSelection(style);
			break;
		}
		case DIALOG_FILTER: {
			// The filter dialog is shared by several modes, so its title is chosen from filterMode
			// each time; title-and-lyrics mode keeps its previous title.
			switch (filterMode) {
				case FILTER_MODE_TITLE:
					dialog.setTitle(getString(R.string.Enter_title_filter));
					break;
				case FILTER_MODE_LYRICS:
					dialog.setTitle(R.string.Enter_lyrics_filter);
					break;
				case FILTER_MODE_CATEGORY:
					dialog.setTitle(R.string.Select_category);
					break;
				case FILTER_MODE_AUTHOR:
					dialog.setTitle(R.string.Enter_author_filter);
					break;
			}
			break;
		}
		case DIALOG_MESSAGE: {
			// The message dialog is built once, so each new message from the args bundle must be
			// set here.
			String message = args.getString(MESSAGE);
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage(message);
			break;
		}
		case DIALOG_CUSTOM_SONG: {
			if (ENABLE_CUSTOM_SONGS) {
			    final EditText title = (EditText) dialog.findViewById(R.id.titleInput);
			    final EditText author = (EditText) dialog.findViewById(R.id.authorInput);
			    final EditText lyrics = (EditText) dialog.findViewById(R.id.lyricsInput);
			    final EditText hymnNumber = (EditText) dialog.findViewById(R.id.hymnNumberInput);
			    final EditText hymnCategory = (EditText) dialog.findViewById(R.id.hymnCategoryInput);
			    // All fields are cleared first so a new song starts empty even after an edit; when
			    // songId names an existing song, its values are then filled in.
			    title.setText("");
			    author.setText("");
			    lyrics.setText("");
			    hymnNumber.setText("");
			    hymnCategory.setText("");
				if (songId > 0) {
					HymnLyricsMO customSong = service.retrieveById(songId);
					if (customSong != null) {
						title.setText(customSong.getTitle());
						author.setText(customSong.getAuthor());
						lyrics.setText(customSong.getLyrics());
						hymnCategory.setText(customSong.getKeywords());
						// Sort.MAX stands for a song with no number, so it is left blank rather
						// than shown.
						if (customSong.getHymnNumber().intValue() != Sort.MAX) {
							hymnNumber.setText(customSong.getHymnNumber().toString());
						}
					}
				}
			}
			break;
		}
		case DIALOG_HYMN_NUMBER: {
			EditText hymnNumber = (EditText) dialog.findViewById(R.id.hymnNumberInput);
			hymnNumber.setText("");
			HymnLyricsMO mo = service.retrieveById(songId);
			if (mo != null && mo.getHymnNumber().intValue() != Sort.MAX) {
				hymnNumber.setText(mo.getHymnNumber().toString());
			}
			break;
		}
		case DIALOG_HYMN_INFO: {
			Spanned info = Html.fromHtml(args.getString(MESSAGE), null, null);
			TextView tv = ((TextView) dialog.findViewById(R.id.background_text));
			tv.setText(info);
			tv.setTypeface(typeface);
			tv.setTextSize(fontSizeText);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
		    break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = new Dialog(this);
		switch (id) {
		case DIALOG_ABOUT: {
			return createAboutDialog();
		}
		case DIALOG_SETTINGS: {
			return createSettingDialog();
		}
		case DIALOG_MESSAGE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					args.getString(MESSAGE))
				       .setCancelable(false)
				       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				return builder.create();
	    }
		case DIALOG_CUSTOM_SONG: {
			if (ENABLE_CUSTOM_SONGS) {
			    return createCustomSongDialog(songId);
			} else {
				return null;
			}
	    }
		case DIALOG_HYMN_NUMBER: {
			return createEditNumberDialog();
	    }
		case DIALOG_FILTER: {
			dialog.setContentView(R.layout.enter_filter);

			final EditText filter = (EditText) dialog.findViewById(R.id.filterInput);
			Button okButton = ((Button) dialog.findViewById(R.id.filter));
			okButton.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					String filterInput = filter.getText().toString();
					// filterMode is read when OK is pressed, not when the dialog was built, so one
					// dialog serves each text filter. Title-and-lyrics passes the same text as
					// both criteria and is labelled as a lyrics filter.
					switch (filterMode) {
						case FILTER_MODE_TITLE_LYRICS:
							setFilterCriteriaText(FILTER_MODE_LYRICS, filterInput);
							hymnListAdapter.retrieveAllByTitleAndLyrics(filterInput, filterInput, sortBy);
							break;
						case FILTER_MODE_LYRICS:
							setFilterCriteriaText(FILTER_MODE_LYRICS, filterInput);
							hymnListAdapter.retrieveAllByLyrics(filterInput, sortBy);
							break;
						case FILTER_MODE_TITLE:
							setFilterCriteriaText(FILTER_MODE_TITLE, filterInput);
							hymnListAdapter.retrieveAllByTitle(filterInput, sortBy);
							break;
						case FILTER_MODE_AUTHOR:
							setFilterCriteriaText(FILTER_MODE_AUTHOR, filterInput);
							hymnListAdapter.retrieveAllByAuthor(filterInput, sortBy);
							break;
					}
					hymnListAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			Button cancelButton = ((Button) dialog.findViewById(R.id.clear));
			cancelButton.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(View v) {
					filter.setText("");
				}
			});
			return dialog;
		}
		case DIALOG_CATEGORY: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The category names are read when the dialog is built, and the chosen name is used as
			// the keyword filter. It is removed before each showing, so new categories appear.
			final String[] list = hymnLyricsData.getCategories();
			builder.setTitle(getString(R.string.Filter_by_category));
			builder.setItems(list, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String keyword = list[item];
					hymnListAdapter.retrieveAllByKeyword(keyword, sortBy);
					filterMode = FILTER_MODE_CATEGORY;
					setFilterCriteriaText(FILTER_MODE_CATEGORY, keyword);
					hymnListAdapter.notifyDataSetChanged();
				}
			});
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.setOnShowListener(new DialogListSetTypeFace());
			
			return alert;
		}
		// Confirming starts the same background load used on first start, which merges or replaces
		// the built-in songs.
		case DIALOG_RELOAD_DATA: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.Confirm_reload_database))
			    .setCancelable(true);
		    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   loadBuiltinData();
		               dialog.cancel();
		           }
		       }
		   );
		   builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }
		       }
		   );

		   return builder.create();
		}
		// The two delete confirmations call different service methods, one for custom songs and
		// one for all other songs, and both reload the list afterwards.
		case DIALOG_DELETE_CUSTOM: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete all the custom songs?")
			    .setCancelable(true);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		        	   service.deleteCustom();
			    	   hymnListAdapter.reloadData(sortBy);
		               dialog.cancel();
		           }
		       }
		   );
		   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }
		       }
		   );

		   return builder.create();
		}
		case DIALOG_DELETE_BUILTIN: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure you want to delete all the built-in songs?")
			    .setCancelable(true);
		    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		        	   service.deleteAllExceptCustom();
			    	   hymnListAdapter.reloadData(sortBy);
		               dialog.cancel();
		           }
		       }
		   );
		   builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		           }
		       }
		   );

		   return builder.create();
		}
		// The layout is set once here; onPrepareDialog puts the HTML text, font and size in before
		// each showing.
		case DIALOG_HYMN_INFO: {
		    dialog.setContentView(R.layout.hymn_info);
		    dialog.setTitle(getString(R.string.Hymn_info));
		    dialog.setCancelable(true);
		    return dialog;
		}
		case DIALOG_LVL_RETRY: {
			// Shown when the license server cannot be reached; the user can only quit.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.cant_access_license_server)
					.setMessage(R.string.retry_dialog_body)
					.setPositiveButton(R.string.OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
		}
		case DIALOG_LVL_GOTOMARKET: {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.unlicensed_dialog_title)
					.setMessage(R.string.unlicensed_dialog_body)
					.setPositiveButton(R.string.buy_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent marketIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("https://play.google.com/store/apps/details?id="
													+ packageName));
									startActivity(marketIntent);
								}
							})
					.setNegativeButton(R.string.quit_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).create();
		}
		}
		return null;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (!writeInstanceState(this)) {
			Toast.makeText(this, "Failed to write state!", Toast.LENGTH_LONG).show();
		}
		
		listOffset = lv.getFirstVisiblePosition();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "Lifecycle: onStop");

		// The state is written again on stop and destroy, so changes made after the last pause are
		// also kept.
		writeInstanceState(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Lifecycle: onDestroy");
		
		writeInstanceState(this);
		unregisterAlarm();

		// The overlay was added directly to the window manager in onCreate, so it has to be
		// removed here as well; setting it to null keeps it from being removed twice.
		if (overlay != null) {
		    WindowManager wm = getWindowManager();
		    wm.removeView(overlay);
		    overlay = null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "Lifecycle: onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "Lifecycle: onResume");
		readInstanceState(this);

		hymnListAdapter.reloadData(sortBy);
		lv.setSelectionFromTop(listOffset, 0);
	}

	/*
	 * Shows the context menu for the long-pressed hymn.
	 */
	public boolean onItemLongClick(AdapterView<?> av, View v, int position,
			long id) {
		showClickMenu(av, v, position, id);
		return false;
	}

	/**
	 * Builds the action menu for the pressed song. Which items appear depends on the song: sharing
	 * is offered only for built-in songs, the favorite label shows the current state, custom songs
	 * get edit and delete, built-in songs get number editing, and the info item appears only when
	 * background text exists.
	 */
	private void showClickMenu(AdapterView<?> av, View v, final int position,
			long id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    // songId is set right away so the edit dialogs opened from this menu act on the pressed
	    // song.
	    int hymnId = hymnListAdapter.getHymn(position).getId();
	    songId = hymnId;
		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		HymnLyricsMO mo = service.retrieveById(hymnId);
		final String title = mo.getTitle();
		final String lyrics = mo.getLyrics();
		final String author = mo.getAuthor();
		final boolean favorite = mo.isFavorite();
		final boolean userSong = mo.isUserSong();
		String info = mo.getBackground();

	    ArrayList<String> list = new ArrayList<String>();
	    if (!mo.isUserSong()) {
	    	list.add(getString(R.string.Share));
	    }
	    list.add(getString(R.string.Copy_to_clipboard));
		list.add(getString(R.string.Youtube));
		if (favorite) {
	    	list.add(getString(R.string.Remove_from_favorites));
		} else {
	    	list.add(getString(R.string.Add_to_favorites));
		}
		if (userSong) {
			list.add(getString(R.string.Edit_Custom_Song));
			list.add(getString(R.string.Delete_Custom_Song));
		} else {
			list.add(getString(R.string.Edit_Song_Number));
		}
		if (info != null && info.length() > 0) {
			list.add(getString(R.string.Hymn_info));
		}
	    final CharSequence[] options = list.toArray(new CharSequence[list.size()]);
	    builder.setTitle(title);
	    builder.setItems(options, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int item) {
	        	   // Items are matched by their label text rather than by position, because the
	        	   // list length changes from song to song.
	        	   if (options[item].equals(getString(R.string.Youtube))) {
	        	       startVideo(title);
	        	   } else if (options[item].equals(getString(R.string.Add_to_favorites)) || 
	        			   options[item].equals(getString(R.string.Remove_from_favorites))) {
	        		   // The flag read when the menu opened is passed in, and setFavoriteFlag
	        		   // stores its opposite.
	        		   HymnLyricsPlusCoreActivity.setFavoriteFlag(hymnId, favorite);
	        		   hymnListAdapter.reloadData(sortBy);
	        	   } else if (options[item].equals(getString(R.string.Share))) {
	        		   shareHymn(title, author, lyrics);
	        	   } else if (options[item].equals(getString(R.string.Copy_to_clipboard))) {
	        		   ClipboardManager clipboard = (ClipboardManager) HymnLyricsPlusCoreActivity.this
	        					.getSystemService(Context.CLIPBOARD_SERVICE);

	        		   // The clipboard text is the title, then the author when one is present,
	        		   // then the lyrics, with blank lines between the parts.
	        		   String heading = title + "\n\n";
	        		   if (author != null && author.length() > 0) {
	        			   heading += author + "\n\n";
	        		   }

	        		   ClipData clip = ClipData.newPlainText(
	        				   "Hymn", heading + lyrics
	        			   		+ "\n");
	        		   
	        		   clipboard.setPrimaryClip(clip);

	        		   Toast.makeText(getApplicationContext(), R.string.Copied,
	        				Toast.LENGTH_LONG).show();
	        	   } else if (options[item].equals(getString(R.string.Edit_Custom_Song))) {
	        		   songId = hymnId;
	        		   showDialog(DIALOG_CUSTOM_SONG);
	        	   } else if (options[item].equals(getString(R.string.Edit_Song_Number))) {
	        		   songId = hymnId;
	        		   showDialog(DIALOG_HYMN_NUMBER);
	        	   } else if (options[item].equals(getString(R.string.Delete_Custom_Song))) {
		        	   HymnLyricsService service = new HymnLyricsService(getApplicationContext());
	        		   service.delete(hymnId);
	        		   Toast.makeText(getApplicationContext(), "Deleted custom song", Toast.LENGTH_LONG)
	        			.show();
		    		   hymnListAdapter.reloadData(sortBy);
	        	   } else if (options[item].equals(getString(R.string.Hymn_info))) {
	        		   Bundle bundle = new Bundle();
	        		   bundle.putString(MESSAGE, info);
	        		   showDialog(DIALOG_HYMN_INFO, bundle);
	        	   }
	           }
	    });
	    builder.setCancelable(true);
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	@Override
	public boolean onSearchRequested() {
		showSearchMenu();
		return false;
	}

	/**
	 * Builds the filter menu each time. The custom and built-in choices appear only when custom
	 * songs are enabled and at least one custom song exists.
	 */
	private void showSearchMenu() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);

		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
	    ArrayList<String> list = new ArrayList<String>();
	    list.add(getString(R.string.Show_all));
	    list.add(getString(R.string.Show_favorites));
	    if (ENABLE_CUSTOM_SONGS) {
		    if (service.getCustomCount() > 0) {
			    list.add(getString(R.string.Show_custom_songs));
			    list.add(getString(R.string.Show_builtin_songs));
		    }
		}
	    list.add(getString(R.string.Show_songs_with_chords));
	    list.add(getString(R.string.Filter_by_category));
	    list.add(getString(R.string.Filter_by_title));
	    list.add(getString(R.string.Filter_by_author));
	    list.add(getString(R.string.Filter_by_lyrics));
	    final CharSequence[] options = list.toArray(new CharSequence[list.size()]);
	    builder.setTitle("Filter");
	    builder.setItems(options, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int item) {
	        	   if (options[item].equals(getString(R.string.Show_all))) {
	        		   filterMode = FILTER_MODE_ALL;
					   setFilterCriteriaText(FILTER_MODE_ALL, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Show_favorites))) {
	        		   filterMode = FILTER_MODE_FAVORITES;
					   setFilterCriteriaText(FILTER_MODE_FAVORITES, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Show_songs_with_chords))) {
	        		   filterMode = FILTER_MODE_CHORDS;
					   // Choosing songs with chords also turns chord display on, and that setting
					   // is saved with the other settings.
					   showChords = true;
					   setFilterCriteriaText(FILTER_MODE_CHORDS, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Show_popular_with_no_chords))) {
	        		   filterMode = FILTER_MODE_POPULAR_WITH_NO_CHORDS;
					   setFilterCriteriaText(FILTER_MODE_POPULAR_WITH_NO_CHORDS, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Show_custom_songs))) {
	        		   filterMode = FILTER_MODE_CUSTOM_SONGS;
					   setFilterCriteriaText(FILTER_MODE_CUSTOM_SONGS, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Show_builtin_songs))) {
	        		   filterMode = FILTER_MODE_BUILTIN_SONGS;
					   setFilterCriteriaText(FILTER_MODE_BUILTIN_SONGS, null);
	        		   hymnListAdapter.reloadData(sortBy);
	        		   
	        	   } else if (options[item].equals(getString(R.string.Filter_by_title))) {
	        		   filterMode = FILTER_MODE_TITLE;
	        		   showDialog(DIALOG_FILTER);
	        	   } else if (options[item].equals(getString(R.string.Filter_by_lyrics))) {
	        		   filterMode = FILTER_MODE_LYRICS;
	        		   showDialog(DIALOG_FILTER);
	        	   } else if (options[item].equals(getString(R.string.Filter_by_author))) {
	        		   filterMode = FILTER_MODE_AUTHOR;
	        		   showDialog(DIALOG_FILTER);
	        	   } else if (options[item].equals(getString(R.string.Filter_by_category))) {
	        		   filterMode = FILTER_MODE_CATEGORY;
	        		   removeDialog(DIALOG_CATEGORY);
	        		   showDialog(DIALOG_CATEGORY);
	        	   }
	           }
	    });
	    builder.setCancelable(true);
	    AlertDialog alert = builder.create();
	    alert.show();
	}

	/**
	 * Background loader for the built-in songs; it keeps the favorites, writes the bundled sets to
	 * the database, and reports progress through the given Handler.
	 */
	private class BuiltinLoaderThread extends Thread {
		Handler mHandler;
		
		BuiltinLoaderThread(Handler h) {
			mHandler = h;
        }
		
		public void run() {
			try {
				HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		    	// Keep any favorites
	        	ArrayList<HymnLyricsMO> favorites = service.retrieveFavorites(sortBy);
	            Iterator<HymnLyricsMO> iter;
	        	boolean allNew = false;
	        	ArrayList<HymnLyricsMO> dataSets = DataLoader.getAllInsertDataSets();
	    	    // The plan is chosen from sizes alone, with && binding tighter than ||. A bundled
	    	    // size from 2026 to 2099, or below 4, deletes the built-in rows and inserts
	    	    // everything. Otherwise, a database holding 10 to 999 songs is also fully
	    	    // reloaded. In every other case only the sets returned for the date from
	    	    // setLatestUpdateDate are merged. For example, 3000 bundled sets and 3000 stored
	    	    // songs take the merge path.
	    	    if (dataSets.size() > 2025 && dataSets.size() < 2100 ||
	    	    		dataSets.size() < 4) {
	    	    	// Replace all hymns if the total count seems to be all hymns
	    	    	Log.i(TAG, "Resetting all hymns");
	    	    	service.deleteAllExceptCustom();
	    	    	allNew = true;
	    	    } else if (service.getCount() < 1000 && service.getCount() >= 10) {
	    	    	Log.i(TAG, "Loading all hymns");
	    	    	dataSets = DataLoader.getAllInsertDataSets();
	    	    	allNew = true;
	    	    	service.deleteAllExceptCustom();
	    	    } else {
	    	    	Log.i(TAG, "Loading only recent hymns");
	    	    	dataSets = DataLoader.getRecentInsertDataSets(service.setLatestUpdateDate());
	    	    }
	    	    Log.i(TAG, "Hymns to be loaded: " + dataSets.size());
	    	    iter = dataSets.iterator();
	    	    int progress = 0;
	    	    int count = dataSets.size();
	    	    // The total is padded by 10, so the loop alone never reports 100. With 500 sets
	    	    // the total is 510, a message goes out at items 0, 10, 20 and so on, item 250
	    	    // reports 49, and the last report is 96.
	    	    count += 10;
	    	    while (iter.hasNext()) {
	    	    	HymnLyricsMO currentMo = iter.next();
	    	    	if (allNew) {
	    	    		service.create(currentMo);
	    	    	} else {
	    	    		// When merging, each set is matched to an existing row by title: an
	    	    		// unmatched set is inserted, a matched built-in row is overwritten under
	    	    		// its old id, and a matched user song is left untouched.
	    	    		HymnLyricsMO previous = service.retrieveByTitle(currentMo.getTitle());
	    	    		if (previous == null) {
		    	    		service.create(currentMo);
	    	    		} else {
		    	    		currentMo.setId(previous.getId());
		    	    		if (previous.isUserSong()) {
	    	    				// Preserve the user song.
	    	    			} else {
		    	        		service.update(currentMo);
	    	    			}
	    	    		}
	    	    	}
	    	    	// A message is sent only on every tenth item, to limit traffic to the UI
	    	    	// thread.
	    	    	if (progress % 10 == 0) {
		    			Message msg = mHandler.obtainMessage();
		                msg.arg1 = (int)(((float)progress / (float)count) * 100f);
		    			mHandler.sendMessage(msg);
	    	    	}
	    	    	++progress;
	    	    }
	    	    // After restoring favorites, chord display is turned off, and the explicit 100
	    	    // message tells the handler to refresh the list.
	    	    service.setAsFavorites(favorites);
	    	    showChords = false;
    			Message msg = mHandler.obtainMessage();
                msg.arg1 = 100;
    			mHandler.sendMessage(msg);
			} catch (Exception e) {
				Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. It updates the bar, and only at 100 does it reset the filter to all
	 * songs, reload the list and close the dialog. Any error here is logged and ignored.
	 */
	private Handler builtinLoaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
	            int percent = msg.arg1;
	            progressDialog.setProgress(percent);
	            if (percent == 100){
	            	filterMode = FILTER_MODE_ALL;
					setFilterCriteriaText(FILTER_MODE_ALL, null);
	                hymnListAdapter.reloadData(sortBy);
	                if (progressDialog != null) {
	                    progressDialog.dismiss();
	                }
	            }
        	} catch (Throwable e) {
        		Log.e(TAG, String.valueOf(e.getMessage()));
        	}
        }
    };

	/**
	 * Shows a spinner and writes the custom songs to the document the user chose, on a worker
	 * thread; customBackupHandler reports the outcome.
	 */
	private void backupCustomSongs(Uri uri) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Backing_up_custom_data));
		progressDialog.show();
		new CustomBackupThread(customBackupHandler, uri).start();
	}

	/**
	 * Writes every custom song, ordered by title, to the chosen document. The result text, or the
	 * error text, goes to the Handler after the progress dialog is dismissed.
	 */
	private class CustomBackupThread extends Thread {

		Handler mHandler;
		
		Uri mUri;
		
		CustomBackupThread(Handler h, Uri uri) {
			mHandler = h;
			mUri = uri;
        }
		
		public void run() {
			Message msg = mHandler.obtainMessage();
			try {
				HymnLyricsService service = new HymnLyricsService(getApplicationContext());
				
				int count = 0;
				
				StringBuffer result = new StringBuffer();
		    	ArrayList<HymnLyricsMO> customSongs = service.retrieveCustomSongs(Sort.TITLE);
	            Iterator<HymnLyricsMO> iter = customSongs.iterator();
	    	    while (iter.hasNext()) {
	    	    	HymnLyricsMO currentMo = iter.next();
	    	    	
	    	    	// Each song is written as Title, Author, Keywords and Number header lines,
	    	    	// then a Lyrics: line, the lyrics, and a --- separator. This is the same
	    	    	// layout that loadCustomSong reads back.
	    	    	result.append("Title: " + currentMo.getTitle() + "\n");
 	    	    	result.append("Author: " + currentMo.getAuthor() + "\n");
	    	    	result.append("Keywords: " + currentMo.getKeywords() + "\n");
	    	    	result.append("Number: " + currentMo.getHymnNumber() + "\n");
	    	    	result.append("Lyrics:" + "\n");
	    	    	result.append(currentMo.getLyrics() + "\n");
	    	    	result.append("---" + "\n");
	    	    	count++;
	    	    }
				
	    	    // The document is opened in write mode through the content resolver, and the whole
	    	    // text is written in one call using the platform's default charset.
	    	    ParcelFileDescriptor pfd = context.getContentResolver().
	    				openFileDescriptor(mUri, "w");
	    		FileOutputStream fileOutputStream =
	    				new FileOutputStream(pfd.getFileDescriptor());
	    		fileOutputStream.write(result.toString().getBytes());
	    		fileOutputStream.close();

	    		msg.obj = "Custom songs saved: " + count + "\n";
			} catch (Exception e) {
				Log.w("Song Backup", "Error saving: " + e.getMessage());
				msg.obj = "Error saving: " + e.getMessage();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
	        mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the UI thread. It closes the progress dialog, shows the result text in the message
	 * dialog and reloads the list; errors are only logged.
	 */
	private Handler customBackupHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
	            String result = (String) msg.obj;
	            Bundle bundle = new Bundle();
	            bundle.putString(MESSAGE, result);
	            showDialog(DIALOG_MESSAGE, bundle);
	            
	            hymnListAdapter.reloadData(sortBy);
        	} catch (Throwable e) {
        		Log.e(TAG, String.valueOf(e.getMessage()));
        	}
        }
    };

    /**
     * Same steps as the backup handler, showing the import counts or the error text from
     * CustomLoaderThread.
     */
    private Handler customLoaderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
	            String result = (String) msg.obj;
	            Bundle bundle = new Bundle();
	            bundle.putString(MESSAGE, result);
	            showDialog(DIALOG_MESSAGE, bundle);
	            
	            hymnListAdapter.reloadData(sortBy);
        	} catch (Throwable e) {
        		Log.e(TAG, String.valueOf(e.getMessage()));
        	}
        }
    };

    /**
     * Copies every stored setting into the static fields, using defaults for missing keys. For
     * launcher, language and filter text the current value is the default, so it survives when
     * nothing is stored. Returns whether a scale factor was ever saved, meaning whether state has
     * been written before.
     */
    public boolean readInstanceState(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences == null) {
			return false;
		}
		spinnerFontPosition = preferences.getInt(FONT_SETTING_POS,
				DEFAULT_FONT_SETTING_POS);
		scaleFactor = preferences.getFloat(SCALE_FACTOR, 1);
		openHymnInNewScreen = preferences.getBoolean(OPEN_HYMN_IN_NEW_SCREEN, false);
		style = preferences.getInt(STYLE_SETTING_POS, DEFAULT_STYLE_SETTING_POS);
		showChords = preferences.getBoolean(SHOW_CHORDS, false);
		refrainBetweenStanzas = preferences.getBoolean(REFRAIN_BETWEEN_STANZAS, false);
		notifyHotd = preferences.getBoolean(HYMN_OF_THE_DAY, false);
		youtubeSearch = preferences.getString(YOUTUBE_SEARCH, "");
		validLicense = preferences.getString(VALID_LICENSE, "");
		sortBy = preferences.getInt(SORT_BY, Sort.TITLE);
		showHymnNumbers = preferences.getBoolean(SHOW_HYMN_NUMBER, false);
		launcherExtra = preferences.getString(LAUNCHER_EXTRA, launcherExtra);
		languageExtra = preferences.getString(LANGUAGE_EXTRA, languageExtra);
		filterText = preferences.getString(FILTER_TEXT, filterText);
		
		return preferences.contains(SCALE_FACTOR);
	}

	/**
	 * Writes the settings and returns the result of commit, which writes synchronously and reports
	 * success. Launcher and language are stored only when a launcher class is known, so a null
	 * never overwrites a saved value.
	 */
	public boolean writeInstanceState(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(SCALE_FACTOR, scaleFactor);
		editor.putInt(FONT_SETTING_POS, spinnerFontPosition);
		editor.putBoolean(OPEN_HYMN_IN_NEW_SCREEN, openHymnInNewScreen);
		editor.putString(YOUTUBE_SEARCH, youtubeSearch);
		editor.putInt(STYLE_SETTING_POS, style);
		editor.putBoolean(SHOW_CHORDS, showChords);
		editor.putBoolean(REFRAIN_BETWEEN_STANZAS, refrainBetweenStanzas);
		editor.putBoolean(HYMN_OF_THE_DAY, notifyHotd);
		editor.putString(VALID_LICENSE, validLicense);
		editor.putInt(SORT_BY, sortBy);
		editor.putBoolean(SHOW_HYMN_NUMBER, showHymnNumbers);
		
		if (launcherExtra != null) {
			editor.putString(LAUNCHER_EXTRA, launcherExtra);
			editor.putString(LANGUAGE_EXTRA, languageExtra);
		}
		editor.putString(FILTER_TEXT, filterText);

		return editor.commit();
	}

	/**
	 * Flips the flag: passing true clears the favorite and passing false sets it. The song is then
	 * saved and returned, and a toast confirms the change. Uses the static application context, so
	 * it works from any caller.
	 */
	public static HymnLyricsMO setFavoriteFlag(int hymnId, boolean favorite) {
		HymnLyricsService service = new HymnLyricsService(context);
		HymnLyricsMO mo = service.retrieveById(hymnId);
		if (favorite) {
			mo.setFavorite(false);
			Toast.makeText(context, context.getString(R.string.Remove_from_favorites),
					Toast.LENGTH_LONG).show();
		} else {
			mo.setFavorite(true);
			Toast.makeText(context, context.getString(R.string.Added_to_favorites),
					Toast.LENGTH_LONG).show();
		}
		service.update(mo);
		
		return mo;
	}

	/**
	 * Builds the text to share: refrains are repeated when that setting is on, chords are shown or
	 * stripped according to showChords, an author heading is added when present, and a share
	 * message and store link follow.
	 */
	public static Intent createShareIntent(String title, String author, String lyrics) {
		String authorHeading = "";
		if (author != null && author.length() > 0) {
			authorHeading = author + "\n\n";
		}

		if (refrainBetweenStanzas) {
			lyrics = StanzaUtil
					.refrainBetweenAllStanzas(lyrics);
		}
		lyrics = (showChords) ? authorHeading
				+ ChordUtil.showChords(lyrics)
				: authorHeading
						+ ChordUtil.stripChords(lyrics);

		lyrics += "\n\n";
		lyrics += context
				.getString(R.string.Share_message);
		lyrics += "\n" + "https://play.google.com/store/apps/details?id="
		+ packageName;

		Intent i = new Intent(Intent.ACTION_SEND);
		// NEW_TASK is set because the intent may be started from the application context rather
		// than an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, lyrics);
		
		return i;
	}
	
	/**
	 * Wraps the share intent in a chooser titled with the hymn title; any failure to start it is
	 * reported with a toast.
	 */
	public void shareHymn(String title, String author, String lyrics) {
		try {
			Intent i = createShareIntent(title, author, lyrics);
			i = Intent.createChooser(i, title);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.Share_error),
					Toast.LENGTH_LONG).show();
		}
	}

	public static void startVideo(String hymnTitle) {
		// The title has its number stripped and is URL-encoded before being put into the search
		// query, followed by the user's extra search words.
		hymnTitle = Uri.encode(StringUtil.stripHymnNumber(hymnTitle));
		try {
			// The title part is URL-encoded, while the space and the user's extra words are added
			// as typed before Uri.parse.
			String q = "https://m.youtube.com/results?q=" + hymnTitle + " "
					+ youtubeSearch;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(q));
			mActivity.startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.Youtube_error),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLocale();
	}

	/**
	 * Offers three actions: adding a song (setting songId to -1 so the dialog saves a new row),
	 * and opening the system document picker to back up to a new text file or to load songs from
	 * one.
	 */
	private void showCustomSongsMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ArrayList<String> list = new ArrayList<String>();
		list.add(getString(R.string.Add_Song));
		list.add(getString(R.string.Load_Songs));
		list.add(getString(R.string.Backup_Songs));
		final CharSequence[] options = list.toArray(new CharSequence[list
				.size()]);
		builder.setTitle(getString(R.string.Custom_Songs));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals(getString(R.string.Add_Song))) {
					songId = -1;
					showDialog(DIALOG_CUSTOM_SONG);
				} else if (options[item]
						.equals(getString(R.string.Show_favorites))) {
					filterMode = FILTER_MODE_FAVORITES;
					setFilterCriteriaText(FILTER_MODE_FAVORITES, null);
					hymnListAdapter.retrieveFavorites(sortBy);
					hymnListAdapter.notifyDataSetChanged();
				} else if (options[item]
						.equals(getString(R.string.Filter_by_category))) {
					filterMode = FILTER_MODE_CATEGORY;
					removeDialog(DIALOG_CATEGORY);
					showDialog(DIALOG_CATEGORY);
				} else if (options[item]
						.equals(getString(R.string.Backup_Songs))) {
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("text/*");
					startActivityForResult(intent, ACTIVITY_CHOOSE_SAVE_FILE);
				} else if (options[item]
						.equals(getString(R.string.Load_Songs))) {
					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("text/*");
					startActivityForResult(intent, ACTIVITY_CHOOSE_LOAD_FILE);
				}
			}
		});
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			switch (requestCode) {
			case ACTIVITY_CHOOSE_LOAD_FILE:
				List<Uri> files = new ArrayList<>();
				files.add(uri);
				loadCustomSongs(files);
				break;
			case ACTIVITY_CHOOSE_SAVE_FILE:
				backupCustomSongs(uri);
				break;
			}
		}
	}

	/**
	 * Shows a spinner and imports the chosen documents on a worker thread; customLoaderHandler
	 * shows the counts.
	 */
	private void loadCustomSongs(List<Uri> files) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Loading_custom_data));
		progressDialog.show();
		new CustomLoaderThread(files, customLoaderHandler).start();
	}

	private class CustomLoaderThread extends Thread {

		List<Uri> files;
		
		Handler mHandler;
		
		CustomLoaderThread(List<Uri> v, Handler h) {
			files = v;
			mHandler = h;
        }
		
		public void run() {
			Message msg = mHandler.obtainMessage();
			try {
				int inserted = 0;
				int updated = 0;
				int favorites = 0;
				int hymnNumbers = 0;
				// Counts from each document are added up. An exception in any document ends the
				// loop, and only the error text is reported.
				Iterator<Uri> iter = files.iterator();
				while (iter.hasNext()) {
					Uri currentFile = iter.next();
					ImportResult result = loadCustomSong(currentFile);
					inserted += result.insertCount;
					updated += result.updateCount;
					favorites += result.favoriteCount;
					hymnNumbers += result.hymnNumberCount;
				}
				msg.obj = "Songs inserted: " + inserted + "\nSongs updated: " + updated + "\nHymn number count: " + hymnNumbers + "\nFavorites: " + favorites;
			} catch (Exception e) {
				Log.w("Custom Song Loader", "Error loading: " + e.getMessage());
				msg.obj = "Error loading: " + e.getMessage();
			} finally {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
	        mHandler.sendMessage(msg);
		}
	}

	/**
	 * Per-document counts returned by loadCustomSong and summed by CustomLoaderThread.
	 */
	private class ImportResult {
		public int insertCount;
		public int updateCount;
		public int favoriteCount;
		public int hymnNumberCount;
	}
	
	@SuppressWarnings("resource")
	protected ImportResult loadCustomSong(Uri filename) throws Exception {
		HymnLyricsService service = new HymnLyricsService(getApplicationContext());
		InputStream inputStream = getContentResolver().openInputStream(filename);
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		
		HymnLyricsMO hymn = new HymnLyricsMO();
		StringBuffer lyrics = new StringBuffer();

        String line;
        boolean inLyrics = false;

        String title = null;
        String keywords = "";
        String author = "";
        
        boolean atEof = false;
        boolean atEndOfSong = false;
        
        int updateCount = 0;
        int insertCount = 0;
        int favoriteCount = 0;

        int hymnNumberCount = 0;

        Integer hymnNumber = null;
        
		while (true) {
			line = in.readLine();
			if (line != null) {
				String lineLowerCase = line.toLowerCase();
				if (lineLowerCase.startsWith("delete built")) {
		        	service.deleteAllExceptCustom();
		        	continue;
				} else if (lineLowerCase.startsWith("delete custom")) {
		        	service.deleteCustom();
		        	continue;
				} else if (lineLowerCase.startsWith("delete all")) {
		        	service.deleteAll();
		        	continue;
				} else if (lineLowerCase.startsWith("clear favorites")) {
					// Clear all the favorites
		        	service.clearFavorites();
		        	continue;
				} else if (lineLowerCase.startsWith("clear numbers")) {
					// Clear all the hymn numbers
		        	service.clearNumbers();
		        	continue;
				} else if (lineLowerCase.startsWith("clear favorite:")) {
					// Clear a specific song from favorites
					hymn = service.retrieveByTitle(line.substring(15).trim());
					if (hymn != null) {
						hymn.setFavorite(false);
						service.update(hymn);
					}
					title = null;
					continue;
				} else if (lineLowerCase.startsWith("favorite:")) {
					// Mark a specific song as favorite
					hymn = service.retrieveByTitle(line.substring(9).trim());
					if (hymn != null) {
						hymn.setFavorite(true);
						service.update(hymn);
						favoriteCount++;
					}
					title = null;
					continue;
				} else if (lineLowerCase.startsWith("title:")) {
					title = line.substring(6).trim();
				} else if (lineLowerCase.startsWith("keywords:")) {
					keywords = line.substring(9).trim();
				} else if (lineLowerCase.startsWith("author:")) {
					author = line.substring(7).trim();
				} else if (lineLowerCase.startsWith("lyrics:")) {
					inLyrics = true;
				} else if (lineLowerCase.startsWith("number:")) {
					try {
						if (line.length() > 7) {
							hymnNumber = Integer.valueOf(line.substring(7).trim());
							hymnNumberCount++;
						} else {
							hymnNumber = null;
						}
					} catch (Exception e) {
						hymnNumber = null;
					}
				} else if (line.startsWith("---")) {
					atEndOfSong = true;
				} else if (inLyrics) {
					lyrics.append(line);
					lyrics.append("\n");
				}
			} else {
				atEof = true;
			}
			
			// A trailing comma is added once to non-empty keywords, so "Praise, Joy" is stored as
			// "Praise, Joy,"; the endsWith check stops a second comma on later lines.
			if (keywords.length() > 0 && !keywords.endsWith(",")) {
				keywords += ",";
			}
			
			// Saves the collected song only when a title was read. A new title creates a user
			// song. For an existing user song, only non-empty author, keywords and lyrics and a
			// non-null number replace stored values. For a built-in song, only a non-null,
			// non-zero number is applied. Both existing cases count as updates.
			if ((atEndOfSong || atEof) && title != null) {
				hymn = service.retrieveByTitle(title);
		        if (hymn == null) {
		        	hymn = new HymnLyricsMO();
		        	hymn.setTitle(title);
		        	hymn.setAuthor(author);
		        	hymn.setKeywords(keywords);
		        	hymn.setLyrics(lyrics.toString());
		        	hymn.setUserSong(true);
		        	hymn.setHymnNumber(hymnNumber);
		        	service.create(hymn);
		        	++insertCount;
		        } else {
		        	if (hymn.isUserSong()) {
		        		if (author.length() > 0) {
		        			hymn.setAuthor(author);
		        		}
		        		if (keywords.length() > 0) {
		        			hymn.setKeywords(keywords);
		        			
		        		}
		        		if (lyrics.length() > 0) {
		        			hymn.setLyrics(lyrics.toString());
		        		}
	        			if (hymnNumber != null) {
				        	hymn.setHymnNumber(hymnNumber);
	        			}
		        		service.update(hymn);
		        	} else {
	        			if (hymnNumber != null && hymnNumber.intValue() != 0) {
				        	hymn.setHymnNumber(hymnNumber);
	        			}
		        		service.update(hymn);
		        	}
			        ++updateCount;
		        }

				// Per-song state is reset here so the lyrics, number, author and keywords of one
				// song never carry into the next.
				lyrics = new StringBuffer();
				title = null;
				author = "";
				keywords = "";
				atEndOfSong = false;
				hymnNumber = null;
				inLyrics = false;
			}
			// The end of the document is handled on the same pass as the last line, so the final
			// song is saved even without a closing separator.
			if (atEof) {
				break;
			}
		}

		ImportResult result = new ImportResult();
		result.insertCount = insertCount;
		result.updateCount = updateCount;
		result.favoriteCount = favoriteCount;
		result.hymnNumberCount = hymnNumberCount;
		
		in.close();
		
		// The category list is rebuilt from all keywords after each document, so imported keywords
		// show up in the category filter.
		hymnLyricsData.setCategories(service.getAllKeywords());
		
		return result;
	}

	// Applies the app typeface to the items of an alert dialog list
	private class DialogListSetTypeFace implements OnShowListener {

        @Override
        public void onShow(DialogInterface dialog) {

            // Replaces the dialog list's adapter with a wrapper that forwards every call to the
            // original adapter, changing only the font of each row.
            final ListView listView = ((AlertDialog)dialog).getListView();
            final ListAdapter originalAdapter = listView.getAdapter();

            listView.setAdapter(new ListAdapter() {

                @Override
                public int getCount() {
                    return originalAdapter.getCount();
                }

                @Override
                public Object getItem(int id) {
                    return originalAdapter.getItem(id);
                }

                @Override
                public long getItemId(int id) {
                    return originalAdapter.getItemId(id);
                }

                @Override
                public int getItemViewType(int id) {
                    return originalAdapter.getItemViewType(id);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row view is cast to TextView and given the app typeface; rows of any
                    // other view type would fail this cast.
                    View view = originalAdapter.getView(position, convertView, parent);
                    ((TextView) view).setTypeface(typeface);
                    return view;
                }

                @Override
                public int getViewTypeCount() {
                    return originalAdapter.getViewTypeCount();
                }

                @Override
                public boolean hasStableIds() {
                    return originalAdapter.hasStableIds();
                }

                @Override
                public boolean isEmpty() {
                    return originalAdapter.isEmpty();
                }

                @Override
                public void registerDataSetObserver(DataSetObserver observer) {
                    originalAdapter.registerDataSetObserver(observer);
                }

                @Override
                public void unregisterDataSetObserver(DataSetObserver observer) {
                    originalAdapter.unregisterDataSetObserver(observer);
                }

                @Override
                public boolean areAllItemsEnabled() {
                    return originalAdapter.areAllItemsEnabled();
                }

                @Override
                public boolean isEnabled(int position) {
                    return originalAdapter.isEnabled(position);
                }
            });
        }
    }

    /**
     * Does nothing when no locale was set; otherwise it changes the JVM default locale and the
     * base context resources together.
     */
    private void setLocale() {
    	if (locale != null) {
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config,
	           getBaseContext().getResources().getDisplayMetrics());
    	}
    }

	/**
	 * Stores the match text in filterText and shows a label for the mode, with the match text
	 * after a colon for the text and category filters. For example, mode FILTER_MODE_TITLE with
	 * "grace" shows the localized Title label followed by ":grace". Unlisted modes show an empty
	 * label.
	 */
	void setFilterCriteriaText(int filterMode, String filterMatchText) {
		filterText = filterMatchText;
		String text = "";
		switch (filterMode) {
			case FILTER_MODE_ALL:
				text = getString(R.string.Show_all);
				break;
			case FILTER_MODE_FAVORITES:
				text = getString(R.string.Favorites);
				break;
			case FILTER_MODE_TITLE:
				text = getString(R.string.Title) + ":" + filterMatchText;
				break;
			case FILTER_MODE_AUTHOR:
				text = getString(R.string.Author) + ":" + filterMatchText;
				break;
			case FILTER_MODE_LYRICS:
				text = getString(R.string.Lyrics) + ":" + filterMatchText;
				break;
			case FILTER_MODE_CATEGORY:
				text = getString(R.string.Category) + ":" + filterMatchText;
				break;
			case FILTER_MODE_CHORDS:
				text = getString(R.string.Songs_with_chords);
				break;
			case FILTER_MODE_POPULAR_WITH_NO_CHORDS:
				text = getString(R.string.Popular_with_no_chords);
				break;
			case FILTER_MODE_CUSTOM_SONGS:
				text = getString(R.string.Custom_Songs);
				break;
			case FILTER_MODE_BUILTIN_SONGS:
				text = getString(R.string.Builtin_songs);
				break;
		}
	    TextView filterCriteria = (TextView)this.findViewById(R.id.filterCriteria);
		filterCriteria.setText(text);
	}

	/**
	 * Called whenever the list's scroll state changes, so scrolling closes the keyboard opened by
	 * the jump box.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
     	       Context.INPUT_METHOD_SERVICE);
     	View view = getCurrentFocus();
	    // Use a dummy view if no view has focus
     	if (view == null) {
     		view = new View(this);
     	}
     	imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
