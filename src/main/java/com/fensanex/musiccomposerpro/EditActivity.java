/*
 * Runs the score editor screen. It reads how it was launched, then either builds the shared
 * resources or loads a score on a background thread, and wires four tool bars. Choosing a button
 * in any bar sets one input mode flag on scoreHandler, clears the other three and calls
 * updateInputMode. Back and Menu move the screen between an editing touch mode (1) and a viewing
 * mode (2) and stop playback; leaving edit mode rebuilds the scroll position and cursor from
 * column widths. Menu items start playback, saving, sharing and export, each showing a spinner
 * dialog before a worker thread starts. The staff configuration overlay reorders, inserts and
 * removes staves by rebuilding every per-staff array in scoreHandler and in each StaffRow
 * together, and renumbering the indices stored in wedges, symbols and dynamics marks.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Score editing screen. It owns the page, note, track and staff tool bars, the staff configuration
 * overlay and the save and export dialogs. Score state lives in scoreHandler and in the static
 * UndoHistory and NoteResources.
 */
public class EditActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Dialog ids
	 */
	private static final int DIALOG_SHOWINFO = 2;
	/**
	 * Ids 2 to 7 and the literal 1 are managed dialogs built in onCreateDialog. Each needs its own
	 * value because Activity keeps one cached dialog per id.
	 */
	private static final int DIALOG_LOAD_DOC = 5;
	private static final int DIALOG_EXPORT_MIDI = 6;
	private static final int DIALOG_EXPORT_XML_MAIL = 7;
	private static final int DIALOG_PROGRESS = 4;
	private static final int DIALOG_SHOWNOTE = 3;

	/**
	 * The three check dialogs use negative ids so they cannot collide with the positive ids above.
	 * LOAD is the spinner shown while the check runs, and SAVE and EXIT are the two result dialogs
	 * that showCheckDialog chooses between.
	 */
	private static final int DIALOG_CS_SAVE = -1;
	private static final int DIALOG_CS_EXIT = -2;
	private static final int DIALOG_CS_LOAD = -3;

	/**
	 * Static, so one value is shared by every instance and outlives the activity. It is set when a
	 * score arrives from another app and cleared when a load begins or a save starts. Back reads
	 * it to decide whether to ask before leaving, and the Save item does nothing while it is
	 * false.
	 */
	static boolean unsaved = false;

	ImageButton pageTab, noteTab, trackTab, staffTab;

	HorizontalScrollView pageScroll, noteScroll, trackScroll, staffScroll;

	/**
	 * The four bars hold 12, 10, 12 and 9 buttons. initViews gives each bar one listener instance
	 * that serves all of its buttons.
	 */
	ImageButton pageButton1, pageButton2, pageButton3, pageButton4, pageButton5, pageButton6, pageButton7, pageButton8,
			pageButton9, pageButton10, pageButton11, pageButton12;

	ImageButton noteButton1, noteButton2, noteButton3, noteButton4, noteButton5, noteButton6, noteButton7, noteButton8,
			noteButton9, noteButton10;

	ImageButton trackButton1, trackButton2, trackButton3, trackButton4, trackButton5, trackButton6, trackButton7,
			trackButton8, trackButton9, trackButton10, trackButton11, trackButton12;

	ImageButton staffButton1, staffButton2, staffButton3, staffButton4, staffButton5, staffButton6, staffButton7,
			staffButton8, staffButton9;

	/**
	 * Currently highlighted button of each bar. Each select method resets this button's background
	 * before it stores the new one, so these must never be null; initViews points them at each
	 * bar's first button.
	 */
	private ImageButton pageButton;
	private ImageButton noteButton;
	private ImageButton trackButton;
	private ImageButton staffButton;

	ImageButton toolbarButton1, toolbarButton2, toolbarButton3, leftBarButton, rightBarButton;
	ImageButton modeButton;
	ImageButton toolbarButton4;
	private ImageButton toolbarButton5, toolbarButton6;
	/**
	 * Hidden when Play clears the selected column.
	 */
	LinearLayout columnToolbar;
	/**
	 * Row of the staff configuration list that instrument changes and additions act on. Its parent
	 * list and its index in that list give the staff index, because list child i stands for staff
	 * i.
	 */
	View selectedView;
	/**
	 * Non-null only while the staff configuration overlay is attached to contentRoot. Back removes
	 * it before anything else, and onPrepareOptionsMenu keeps the options menu closed while it is
	 * set.
	 */
	private View overlayView;

	/**
	 * Shown with showAnimation and hidden with hideAnimation as Back moves the screen between
	 * playback, edit mode and viewing mode.
	 */
	ViewGroup contentRoot, editToolbar;
	ViewGroup helpOverlay, firstTimeHint;

	EditText titleEdit, subtitleEdit, composerEdit, lyricistEdit, arrangerEdit, copyrightEdit;
	private TextView tempoLabel;
	SeekBar tempoSeekBar;

	/**
	 * Item checked first in the staff pairing dialog. onActivityResult derives it from the
	 * selected staff's clef.
	 */
	int singleChoiceIndex;

	Animation fadeInAnimation, fadeOutAnimation, showAnimation;
	Animation hideAnimation;

	EditView scoreView;
	/**
	 * exportTask and exportRequest are set only when the screen is launched with an intent action.
	 * startCheck needs both set, and onDestroy checks exportTask for null.
	 */
	com.a.a.a.a.i exportTask;
	Handler handler;
	private ViewGroup dialogView;
	private ProgressDialog progressDialog, loadingDialog;

	/**
	 * Holds the score model and the input state. Every bar, menu, key and staff operation in this
	 * class reads or writes its fields directly.
	 */
	ScoreTouchHandler scoreHandler;
	MidiExporter midiExporter;
	SharedPreferences settings;
	/**
	 * Stopped when Back or Menu ends playback, so it must be set whenever scoreHandler.playing is
	 * true.
	 */
	MediaPlayer player;

	View.OnClickListener staffItemClickListener;

	com.a.a.a.a.m exportRequest;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// requestWindowFeature must be called before any content view is set or the platform
		// throws, so the window setup comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		settings = getSharedPreferences("settings", MODE_PRIVATE);

		// UndoHistory is static and would otherwise carry the undo stack and pending slur copies
		// of an earlier score into this one. All three are emptied before anything is created or
		// loaded.
		UndoHistory.clearUndoHistory();
		UndoHistory.undoStack.clear();
		UndoHistory.pendingSlurCopies.clear();

		showAnimation = AnimationUtils.loadAnimation(this, R.anim.bar_show);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.bar_hide);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);

		AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);

		// The handler is created before any background thread starts. When resources already
		// exist, the branch below posts message 16 to it directly.
		handler = new EditHandler(this);

		boolean createNewDoc = true;

		// A null action means the app itself started the screen. The createorload extra then
		// chooses a new score (true, also the default when the extra is absent) or a load. Any
		// non-null action counts as a score handed over by another app, and that case always
		// loads.
		if (getIntent().getAction() == null) {
			createNewDoc = getIntent().getBooleanExtra("createorload", true);
		} else {
			// This local shadows the settings field but reads the same preferences file, named
			// settings.
			SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
			// The two zoom scales are static on ScoreTouchHandler and fall back to 15 and 40 when
			// they were never stored.
			ScoreTouchHandler.scaleOneStaff = settings.getFloat("scaleonestaff", 15.0f);
			ScoreTouchHandler.scaleScoreView = settings.getFloat("scalescoreview", 40.0f);
			createNewDoc = false;

			// A score from another app has not passed the main menu, so the licence is checked
			// here.
			exportRequest = new ServiceCallback(this);
			exportTask = new com.a.a.a.a.i(this, new com.a.a.a.a.p(this, new com.a.a.a.a.a_2(MusicComposerActivity.saltBytes,
					getPackageName(), Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID))),
					MusicComposerActivity.BASE64_PUBLIC_KEY);
			startCheck(this);
		}

		if (createNewDoc) {
			// NoteResources.images is static. When it is null the shared images are built on a
			// background thread; otherwise that work is skipped and message 16 goes to the handler
			// at once.
			if (NoteResources.images == null) {
				Thread initThread = new BackgroundInitThread(this);
				initThread.start();
			} else {
				handler.sendEmptyMessage(16);
			}
		} else { // Show progress dialog and load the score in the background
			// A freshly loaded score starts with nothing to save. Any highlight left in the static
			// NoteResources by an earlier screen is cleared.
			unsaved = false;

			NoteResources.clearHighlight();

			showDialog(DIALOG_LOAD_DOC);
			// The load dialog is shown first so it covers the whole load. scoreHandler is then
			// created in viewing touch mode 2 before the loader thread starts.
			scoreHandler = new ScoreTouchHandler(this);
			scoreHandler.setTouchMode((byte) 2);
			Thread loadThread = new ScoreLoader(this);
			loadThread.start();
		}

		// One listener instance serves the label, clef view and visibility icon of every staff
		// row. That covers both the rows built when the overlay opens and the rows added later by
		// addInstrument.
		staffItemClickListener = new StaffItemClickListener(this);
	}

	/** Initialize all views. */
	final void initViews() {
		// The content view must already be set, because views are looked up with findViewById.
		// scoreHandler must already exist, because the default selections below are written into
		// it.
		LayoutInflater inflater = getLayoutInflater();

		// Cache views in dialog
		dialogView = (ViewGroup) inflater.inflate(R.layout.song_info_dialog, null);

		// The song info layout is inflated once, without a parent, and kept in dialogView. The
		// cached DIALOG_SHOWINFO dialog and showSettingsDialog therefore work on the same edit
		// fields every time the dialog is shown.
		titleEdit = (EditText) dialogView.findViewById(R.id.title_edit);
		subtitleEdit = (EditText) dialogView.findViewById(R.id.subtitle_edit);
		composerEdit = (EditText) dialogView.findViewById(R.id.composer_edit);
		lyricistEdit = (EditText) dialogView.findViewById(R.id.lyricist_edit);
		arrangerEdit = (EditText) dialogView.findViewById(R.id.arranger_edit);
		copyrightEdit = (EditText) dialogView.findViewById(R.id.copyright_edit);
		tempoSeekBar = (SeekBar) dialogView.findViewById(R.id.tempo_seekbar);
		tempoLabel = (TextView) dialogView.findViewById(R.id.tempo_label);

		// The activity itself listens to the tempo bar, so onProgressChanged keeps tempoLabel in
		// step while the bar is dragged.
		tempoSeekBar.setOnSeekBarChangeListener(this);

		// Cache views in main layout
		contentRoot = (ViewGroup) findViewById(R.id.content_root);
		scoreView = (EditView) findViewById(R.id.editview_root);
		findViewById(R.id.editor_tab_row);
		columnToolbar = (LinearLayout) findViewById(R.id.selection_bar);
		editToolbar = (ViewGroup) findViewById(R.id.playback_bar);
		toolbarButton5 = (ImageButton) findViewById(R.id.toolbar_button5);
		toolbarButton6 = (ImageButton) findViewById(R.id.toolbar_button6);
		leftBarButton = (ImageButton) findViewById(R.id.toolbar_button7);
		rightBarButton = (ImageButton) findViewById(R.id.toolbar_button8);

		toolbarButton1 = (ImageButton) findViewById(R.id.toolbar_button1);
		toolbarButton2 = (ImageButton) findViewById(R.id.toolbar_button2);
		toolbarButton3 = (ImageButton) findViewById(R.id.toolbar_button3);
		toolbarButton4 = (ImageButton) findViewById(R.id.toolbar_button4);
		modeButton = (ImageButton) findViewById(R.id.mode_button);

		pageTab = (ImageButton) findViewById(R.id.pagebar_title);
		pageScroll = (HorizontalScrollView) findViewById(R.id.pagebar_scroll);
		pageButton1 = (ImageButton) findViewById(R.id.pagebar_button1);
		pageButton2 = (ImageButton) findViewById(R.id.pagebar_button2);
		pageButton3 = (ImageButton) findViewById(R.id.pagebar_button3);
		pageButton4 = (ImageButton) findViewById(R.id.pagebar_button4);
		pageButton5 = (ImageButton) findViewById(R.id.pagebar_button5);
		pageButton6 = (ImageButton) findViewById(R.id.pagebar_button6);
		pageButton7 = (ImageButton) findViewById(R.id.pagebar_button7);
		pageButton8 = (ImageButton) findViewById(R.id.pagebar_button8);
		pageButton9 = (ImageButton) findViewById(R.id.pagebar_button9);
		pageButton10 = (ImageButton) findViewById(R.id.pagebar_button10);
		pageButton11 = (ImageButton) findViewById(R.id.pagebar_button11);
		pageButton12 = (ImageButton) findViewById(R.id.pagebar_button12);

		noteTab = (ImageButton) findViewById(R.id.notebar_title);
		noteScroll = (HorizontalScrollView) findViewById(R.id.notebar_scroll);
		noteButton1 = (ImageButton) findViewById(R.id.notebar_button1);
		noteButton2 = (ImageButton) findViewById(R.id.notebar_button2);
		noteButton3 = (ImageButton) findViewById(R.id.notebar_button3);
		noteButton4 = (ImageButton) findViewById(R.id.notebar_button4);
		noteButton5 = (ImageButton) findViewById(R.id.notebar_button5);
		noteButton6 = (ImageButton) findViewById(R.id.notebar_button6);
		noteButton7 = (ImageButton) findViewById(R.id.notebar_button7);
		noteButton8 = (ImageButton) findViewById(R.id.notebar_button8);
		noteButton9 = (ImageButton) findViewById(R.id.notebar_button9);
		noteButton10 = (ImageButton) findViewById(R.id.notebar_button10);

		trackTab = (ImageButton) findViewById(R.id.trackbar_title);
		trackScroll = (HorizontalScrollView) findViewById(R.id.trackbar_scroll);
		trackButton1 = (ImageButton) findViewById(R.id.trackbar_button1);
		trackButton2 = (ImageButton) findViewById(R.id.trackbar_button2);
		trackButton3 = (ImageButton) findViewById(R.id.trackbar_button3);
		trackButton4 = (ImageButton) findViewById(R.id.trackbar_button4);
		trackButton5 = (ImageButton) findViewById(R.id.trackbar_button5);
		trackButton6 = (ImageButton) findViewById(R.id.trackbar_button6);
		trackButton7 = (ImageButton) findViewById(R.id.trackbar_button7);
		trackButton8 = (ImageButton) findViewById(R.id.trackbar_button8);
		trackButton9 = (ImageButton) findViewById(R.id.trackbar_button9);
		trackButton10 = (ImageButton) findViewById(R.id.trackbar_button10);
		trackButton11 = (ImageButton) findViewById(R.id.trackbar_button11);
		trackButton12 = (ImageButton) findViewById(R.id.trackbar_button12);

		staffTab = (ImageButton) findViewById(R.id.staffbar_title);
		staffScroll = (HorizontalScrollView) findViewById(R.id.staffbar_scroll);
		staffButton1 = (ImageButton) findViewById(R.id.staffbar_button1);
		staffButton2 = (ImageButton) findViewById(R.id.staffbar_button2);
		staffButton3 = (ImageButton) findViewById(R.id.staffbar_button3);
		staffButton4 = (ImageButton) findViewById(R.id.staffbar_button4);
		staffButton5 = (ImageButton) findViewById(R.id.staffbar_button5);
		staffButton6 = (ImageButton) findViewById(R.id.staffbar_button6);
		staffButton7 = (ImageButton) findViewById(R.id.staffbar_button7);
		staffButton8 = (ImageButton) findViewById(R.id.staffbar_button8);
		staffButton9 = (ImageButton) findViewById(R.id.staffbar_button9);

		// Bind events
		NoteTypeClickListener pageListener = new NoteTypeClickListener(this);
		// A single listener instance is shared by all twelve page buttons. The note, track and
		// staff bars below use the same one-listener-per-bar pattern.
		pageButton1.setOnClickListener(pageListener);
		pageButton2.setOnClickListener(pageListener);
		pageButton3.setOnClickListener(pageListener);
		pageButton4.setOnClickListener(pageListener);
		pageButton5.setOnClickListener(pageListener);
		pageButton6.setOnClickListener(pageListener);
		pageButton7.setOnClickListener(pageListener);
		pageButton8.setOnClickListener(pageListener);
		pageButton9.setOnClickListener(pageListener);
		pageButton10.setOnClickListener(pageListener);
		pageButton11.setOnClickListener(pageListener);
		pageButton12.setOnClickListener(pageListener);
		ToolClickListener noteListener = new ToolClickListener(this);
		noteButton1.setOnClickListener(noteListener);
		noteButton2.setOnClickListener(noteListener);
		noteButton3.setOnClickListener(noteListener);
		noteButton4.setOnClickListener(noteListener);
		noteButton5.setOnClickListener(noteListener);
		noteButton6.setOnClickListener(noteListener);
		noteButton7.setOnClickListener(noteListener);
		noteButton8.setOnClickListener(noteListener);
		noteButton9.setOnClickListener(noteListener);
		noteButton10.setOnClickListener(noteListener);
		PitchClickListener pitchListener = new PitchClickListener(this);
		trackButton1.setOnClickListener(pitchListener);
		trackButton2.setOnClickListener(pitchListener);
		trackButton3.setOnClickListener(pitchListener);
		trackButton4.setOnClickListener(pitchListener);
		trackButton5.setOnClickListener(pitchListener);
		trackButton6.setOnClickListener(pitchListener);
		trackButton7.setOnClickListener(pitchListener);
		trackButton8.setOnClickListener(pitchListener);
		trackButton9.setOnClickListener(pitchListener);
		trackButton10.setOnClickListener(pitchListener);
		trackButton11.setOnClickListener(pitchListener);
		trackButton12.setOnClickListener(pitchListener);
		ClefClickListener clefListener = new ClefClickListener(this);
		staffButton1.setOnClickListener(clefListener);
		staffButton2.setOnClickListener(clefListener);
		staffButton3.setOnClickListener(clefListener);
		staffButton4.setOnClickListener(clefListener);
		staffButton5.setOnClickListener(clefListener);
		staffButton6.setOnClickListener(clefListener);
		staffButton7.setOnClickListener(clefListener);
		staffButton8.setOnClickListener(clefListener);
		staffButton9.setOnClickListener(clefListener);

		// Press page tabbar and 1st button to start editing
		scoreHandler.newNoteValue = 3;
		// These defaults match what the four select methods would set for each bar's first button.
		// Only noteMode is true, so the page bar is the active mode. toolCode 1, decorationType -2
		// and dynamicType 1 are kept as the other bars' remembered choices, and each tab shows the
		// image of its first button.
		scoreHandler.noteMode = true;
		pageButton = pageButton1;
		pageTab.setAlpha(255);
		pageTab.setImageResource(R.drawable.note_quarter);
		pageTab.setBackgroundResource(R.drawable.evbar_enabled);
		pageButton1.setAlpha(255);
		pageButton1.setBackgroundResource(R.drawable.bar_button_selected_bg);
		pageButton2.setAlpha(255);
		pageButton3.setAlpha(255);
		pageButton4.setAlpha(255);
		pageButton5.setAlpha(255);
		pageButton6.setAlpha(255);
		pageButton7.setAlpha(255);
		pageButton8.setAlpha(255);
		pageButton9.setAlpha(255);
		pageButton10.setAlpha(255);
		pageButton11.setAlpha(255);
		pageButton12.setAlpha(255);

		scoreHandler.toolCode = 1;
		scoreHandler.toolMode = false;
		noteButton = noteButton1;
		noteTab.setAlpha(255);
		noteTab.setImageResource(R.drawable.tool_dot);
		noteButton1.setAlpha(255);
		noteButton1.setBackgroundResource(R.drawable.bar_button_selected_bg);
		noteButton2.setAlpha(255);
		noteButton3.setAlpha(255);
		noteButton4.setAlpha(255);
		noteButton5.setAlpha(255);
		noteButton6.setAlpha(255);
		noteButton7.setAlpha(255);
		noteButton8.setAlpha(255);
		noteButton9.setAlpha(255);
		noteButton10.setAlpha(255);

		scoreHandler.decorationType = -2;
		scoreHandler.decorationMode = false;
		trackButton = trackButton1;
		trackTab.setAlpha(255);
		trackTab.setImageResource(R.drawable.deco_accent);
		trackButton1.setAlpha(255);
		trackButton1.setBackgroundResource(R.drawable.bar_button_selected_bg);
		trackButton2.setAlpha(255);
		trackButton3.setAlpha(255);
		trackButton4.setAlpha(255);
		trackButton5.setAlpha(255);
		trackButton6.setAlpha(255);
		trackButton7.setAlpha(255);
		trackButton8.setAlpha(255);
		trackButton9.setAlpha(255);
		trackButton10.setAlpha(255);
		trackButton11.setAlpha(255);
		trackButton12.setAlpha(255);

		scoreHandler.dynamicType = 1;
		scoreHandler.dynamicsMode = false;
		staffButton = staffButton1;
		staffTab.setAlpha(255);
		staffTab.setImageResource(R.drawable.dyn_mf);
		staffButton1.setAlpha(255);
		staffButton1.setBackgroundResource(R.drawable.bar_button_selected_bg);
		staffButton2.setAlpha(255);
		staffButton3.setAlpha(255);
		staffButton4.setAlpha(255);
		staffButton5.setAlpha(255);
		staffButton6.setAlpha(255);
		staffButton7.setAlpha(255);
		staffButton8.setAlpha(255);
		staffButton9.setAlpha(255);

		// Bind events
		TabClickListener tabListener = new TabClickListener(this);
		// The four tab titles share one listener, and all nine edit toolbar buttons, the mode
		// button included, share another.
		pageTab.setOnClickListener(tabListener);
		noteTab.setOnClickListener(tabListener);
		trackTab.setOnClickListener(tabListener);
		staffTab.setOnClickListener(tabListener);
		EditToolbarClickListener toolbarListener = new EditToolbarClickListener(this);
		toolbarButton1.setOnClickListener(toolbarListener);
		toolbarButton2.setOnClickListener(toolbarListener);
		toolbarButton3.setOnClickListener(toolbarListener);
		toolbarButton4.setOnClickListener(toolbarListener);
		toolbarButton5.setOnClickListener(toolbarListener);
		toolbarButton6.setOnClickListener(toolbarListener);
		leftBarButton.setOnClickListener(toolbarListener);
		rightBarButton.setOnClickListener(toolbarListener);
		modeButton.setOnClickListener(toolbarListener);

		// Pre-load overlay views
		firstTimeHint = (ViewGroup) inflater.inflate(R.layout.score_view_hint, null);
		// Both overlays are inflated up front without a parent. The hint is attached only for a
		// first-time user. helpOverlay is removed on every Back out of edit mode, and removing a
		// view that was never added does nothing.
		helpOverlay = (ViewGroup) inflater.inflate(R.layout.part_view_help, null);

		// Check first-time user
		if (settings.getBoolean("firsttime_scoreview", true)) {
			// The preference defaults to true, so the hint appears until false is stored. Its
			// click listener takes care of dismissing it.
			contentRoot.addView(firstTimeHint);
			firstTimeHint.setOnClickListener(new FirstTimeHintDismissListener(this));
		}

		// Score opened from another app
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			// A score from another app counts as unsaved from the start, so Back asks before
			// leaving and Save writes it. The change to toolbar button 3 goes through
			// scoreHandler.activity.
			scoreHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.evbar_disabled);
			unsaved = true;
		}
	}

	/** Update the layout of a symbol after it has been changed. */
	static void refreshSymbol(EditActivity activity, ScoreSymbol symbol) {
		// Classes are compared exactly with getClass().equals, so a subclass of these types
		// matches no branch and only gets the final layout call. ScoreNote and SymbolItem are
		// rebuilt from noteValue.
		if (symbol.getClass().equals(ScoreNote2.class)) {
			ScoreNote2 note = (ScoreNote2) symbol;
			note.applyValue(symbol.noteValue);
			// attachments may be null, and either of its first two slots may be null on its own.
			// Each attachment that is present is positioned from its pitch before it is laid out.
			if (note.attachments != null) {
				if (note.attachments[0] != null) {
					note.attachments[0].positionFromPitch();
					note.attachments[0].layout();
				}
				if (note.attachments[1] != null) {
					note.attachments[1].positionFromPitch();
					note.attachments[1].layout();
				}
			}
		} else if (symbol.getClass().equals(ScoreNote.class)) {
			((ScoreNote) symbol).initLayout(symbol.noteValue);
		} else if (symbol.getClass().equals(SymbolItem.class)) {
			((SymbolItem) symbol).setTypes(symbol.noteValue, ((SymbolItem) symbol).type);
		}
		// Runs for every symbol after its type-specific rebuild, so layout sees the updated value.
		symbol.layout();
	}

	/** Construct instrument staff arrays. Return number of staffs. */
	public final int setupStaffArrays(ArrayList instruments) {
		// A non-empty list gives one staff per instrument, or two for an instrument of staff type
		// 3. Example: instruments of types 3 and 4 give three staffs with clefs 1, 2 and 4, and
		// the first instrument fills the first two staffs.
		if (!instruments.isEmpty()) { // Custom staffs
			int staffArraySize = 0;
			// The list must hold Byte values. Each one indexes NoteResources.instrumentStaffTypes, so it
			// must lie in that array's range.
			Iterator<Byte> instrumentItr = instruments.iterator();
			// The first pass only counts staffs, so both arrays can be allocated at their exact
			// size before the second pass fills them.
			while (instrumentItr.hasNext()) {
				byte instrument = instrumentItr.next();
				if (NoteResources.instrumentStaffTypes[instrument] == 3) {
					staffArraySize += 2;
				} else {
					++staffArraySize;
				}
			}

			scoreHandler.staffInstruments = new byte[staffArraySize];
			scoreHandler.staffClefs = new byte[staffArraySize];

			int count = 0;
			instrumentItr = instruments.iterator();
			while (instrumentItr.hasNext()) {
				byte instrument = instrumentItr.next();
				if (NoteResources.instrumentStaffTypes[instrument] == 3) {
					// First staff of the pair
					scoreHandler.staffInstruments[count] = instrument;
					scoreHandler.staffClefs[count++] = 1;
					// Second staff of the pair
					scoreHandler.staffInstruments[count] = instrument;
					scoreHandler.staffClefs[count++] = 2;
				} else {
					scoreHandler.staffInstruments[count] = instrument;
					// A single staff uses its instrument's staff type value as its clef.
					scoreHandler.staffClefs[count++] = NoteResources.instrumentStaffTypes[instrument];
				}
			}

			return staffArraySize;
		} else { // New score
			// An empty list gives the default two-staff score: instrument 0 on both staffs, with
			// clef 1 above clef 2, the same clef layout a type-3 instrument gets.
			scoreHandler.staffInstruments = new byte[2];
			scoreHandler.staffInstruments[0] = 0;
			scoreHandler.staffInstruments[1] = 0;
			scoreHandler.staffClefs = new byte[2];
			scoreHandler.staffClefs[0] = 1;
			scoreHandler.staffClefs[1] = 2;

			return 2;
		}
	}

	/** Change page dock state. */
	final void selectPageButton(ImageButton button, byte noteValue, int tabImage) {
		// The previous button is reset before the new one is highlighted. Choosing the same button
		// again therefore leaves it highlighted. The open bar is hidden as part of the choice.
		pageButton.setBackgroundResource(R.drawable.bar_button_bg);
		pageButton.setAlpha(255);
		button.setAlpha(255);
		button.setBackgroundResource(R.drawable.bar_button_selected_bg);
		pageScroll.setVisibility(View.INVISIBLE);

		// Choosing in one bar sets that bar's flag and clears the other three, so afterwards
		// exactly one of noteMode, toolMode, decorationMode and dynamicsMode is true. The other
		// bars keep their stored value and tab image and only switch to the disabled background.
		scoreHandler.newNoteValue = noteValue;
		scoreHandler.noteMode = true;

		pageButton = button;
		pageTab.setAlpha(255);
		pageTab.setImageResource(tabImage);
		pageTab.setBackgroundResource(R.drawable.evbar_enabled);

		scoreHandler.toolMode = false;
		noteTab.setBackgroundResource(R.drawable.evbar_disabled);
		noteTab.setAlpha(255);

		scoreHandler.decorationMode = false;
		trackTab.setBackgroundResource(R.drawable.evbar_disabled);
		trackTab.setAlpha(255);

		scoreHandler.dynamicsMode = false;
		staffTab.setBackgroundResource(R.drawable.evbar_disabled);
		staffTab.setAlpha(255);

		// updateInputMode runs last, after all four flags agree.
		scoreHandler.updateInputMode();
	}

	/** Change note dock state. */
	final void selectNoteButton(ImageButton button, byte toolCode, int tabImage) {
		noteButton.setBackgroundResource(R.drawable.bar_button_bg);
		noteButton.setAlpha(255);
		button.setAlpha(255);
		button.setBackgroundResource(R.drawable.bar_button_selected_bg);
		noteScroll.setVisibility(View.INVISIBLE);

		// Same pattern as selectPageButton: this bar's flag is set, the other three are cleared,
		// then updateInputMode runs.
		scoreHandler.toolCode = toolCode;
		scoreHandler.toolMode = true;

		noteButton = button;
		noteTab.setAlpha(255);
		noteTab.setImageResource(tabImage);
		noteTab.setBackgroundResource(R.drawable.evbar_enabled);

		scoreHandler.decorationMode = false;
		trackTab.setBackgroundResource(R.drawable.evbar_disabled);
		trackTab.setAlpha(255);

		scoreHandler.dynamicsMode = false;
		staffTab.setBackgroundResource(R.drawable.evbar_disabled);
		staffTab.setAlpha(255);

		scoreHandler.noteMode = false;
		pageTab.setBackgroundResource(R.drawable.evbar_disabled);
		pageTab.setAlpha(255);

		scoreHandler.updateInputMode();
	}

	/** Change track dock state. */
	final void selectTrackButton(ImageButton button, byte decoration, int tabImage) {
		trackButton.setBackgroundResource(R.drawable.bar_button_bg);
		trackButton.setAlpha(255);
		button.setAlpha(255);
		button.setBackgroundResource(R.drawable.bar_button_selected_bg);
		trackScroll.setVisibility(View.INVISIBLE);

		// Mirrors selectPageButton, with decorationType stored and decorationMode as the one flag
		// left set.
		scoreHandler.decorationType = decoration;
		scoreHandler.decorationMode = true;

		trackButton = button;
		trackTab.setAlpha(255);
		trackTab.setImageResource(tabImage);
		trackTab.setBackgroundResource(R.drawable.evbar_enabled);

		scoreHandler.toolMode = false;
		noteTab.setBackgroundResource(R.drawable.evbar_disabled);
		noteTab.setAlpha(255);

		scoreHandler.dynamicsMode = false;
		staffTab.setBackgroundResource(R.drawable.evbar_disabled);
		staffTab.setAlpha(255);

		scoreHandler.noteMode = false;
		pageTab.setBackgroundResource(R.drawable.evbar_disabled);
		pageTab.setAlpha(255);

		scoreHandler.updateInputMode();
	}

	/** Change staff dock state. */
	final void selectStaffButton(ImageButton button, byte type, int tabImage) {
		staffButton.setBackgroundResource(R.drawable.bar_button_bg);
		staffButton.setAlpha(255);
		button.setAlpha(255);
		button.setBackgroundResource(R.drawable.bar_button_selected_bg);
		staffScroll.setVisibility(View.INVISIBLE);

		// dynamicType is stored and dynamicsMode becomes the one active flag. The other three
		// flags are cleared below.
		scoreHandler.dynamicType = type;
		scoreHandler.dynamicsMode = true;

		staffButton = button;
		staffTab.setAlpha(255);
		staffTab.setImageResource(tabImage);
		staffTab.setBackgroundResource(R.drawable.evbar_enabled);

		scoreHandler.toolMode = false;
		noteTab.setBackgroundResource(R.drawable.evbar_disabled);
		noteTab.setAlpha(255);

		scoreHandler.decorationMode = false;
		trackTab.setBackgroundResource(R.drawable.evbar_disabled);
		trackTab.setAlpha(255);

		scoreHandler.noteMode = false;
		pageTab.setBackgroundResource(R.drawable.evbar_disabled);
		pageTab.setAlpha(255);

		scoreHandler.updateInputMode();
	}

	/** Hide all scroll views. */
	final void hideAllScrollViews() {
		pageScroll.setVisibility(View.INVISIBLE);
		noteScroll.setVisibility(View.INVISIBLE);
		trackScroll.setVisibility(View.INVISIBLE);
		staffScroll.setVisibility(View.INVISIBLE);
	}

	/** Hide all scroll views except one specified in param. */
	final void hideScrollViewsExcept(HorizontalScrollView view) {
		// Views are compared by reference, so passing null or any view other than the four bars
		// hides all four, as hideAllScrollViews does. The kept view's visibility is left as it
		// was, not made visible.
		if (view != pageScroll) {
			pageScroll.setVisibility(View.INVISIBLE);
		}
		if (view != noteScroll) {
			noteScroll.setVisibility(View.INVISIBLE);
		}
		if (view != trackScroll) {
			trackScroll.setVisibility(View.INVISIBLE);
		}
		if (view != staffScroll) {
			staffScroll.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in layers. With no score handler it is swallowed, and an open overlay is
		// closed first. In edit mode (1) it stops playback or returns to viewing mode (2). In
		// viewing mode it stops playback or asks before leaving an unsaved score.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// scoreHandler can still be null early in the screen's life. Back is then consumed
			// instead of leaving the screen.
			if (scoreHandler == null) {
				return true;
			}

			if (overlayView != null) { // Dismiss overlay view
				contentRoot.removeView(overlayView);
				overlayView = null;
				scoreView.invalidate();
				return true;
			}

			if (scoreHandler.touchMode == 1) {
				// Stopping playback in edit mode brings the edit toolbar back with its show
				// animation. It also regroups the beams of lastColumn and clears that column's
				// noteIterator.
				if (scoreHandler.playing) { // Stop playback
					scoreHandler.playing = false;
					player.stop();

					editToolbar.setVisibility(View.VISIBLE);
					editToolbar.startAnimation(showAnimation);

					if (scoreHandler.lastColumn != null) {
						scoreHandler.lastColumn.regroupBeams();
						scoreHandler.lastColumn.noteIterator = null;
					}

					scoreView.invalidate();
					return true;
				}

				hideAllScrollViews();

				if (scoreHandler.touchMode == 1) {
					// Leaving edit mode first recalculates and releases the column being edited,
					// then trims the columns and updates wedges. The scroll sums below therefore
					// use final widths.
					if (scoreHandler.lastColumn != null) {
						scoreHandler.lastColumn.recalculate(false);
						scoreHandler.lastColumn = null;
						scoreHandler.resetScrollState();
					}

					scoreHandler.trimColumns();
					scoreHandler.updateWedges();

					// Keep the top line inside the score
					if (scoreHandler.firstVisibleColumn >= scoreHandler.columns.size()) {
						scoreHandler.firstVisibleColumn = scoreHandler.columns.size() - 1;
					}

					// Find the line from which the rest of the score fills the view
					float measureTop = NoteResources.scrollMargin;
					boolean foundNavMeasure = false;
					// Walks back from the last column, adding score widths to the margin until the
					// sum reaches screenWidth. Example: screenWidth 500, margin 10 and three final
					// columns of 200 give sums 210, 410 and 610. The walk stops at the third
					// column from the end with 110 to spare.
					int selectedMeasure = scoreHandler.columns.size() - 1;
					while (selectedMeasure >= 0) {
						measureTop += scoreHandler.columns.get(selectedMeasure).scoreWidth;
						if (measureTop >= scoreHandler.screenWidth) {
							foundNavMeasure = true;
							break;
						}
						--selectedMeasure;
					}

					// When that column lies above the current top line, the top moves up to it and
					// scrollOffset takes the overflow (110 in the example), so the end of the
					// score meets the end of the view. When the whole score is shorter than the
					// view, foundNavMeasure stays false and the other branch runs.
					if (foundNavMeasure && selectedMeasure < scoreHandler.firstVisibleColumn) {
						scoreHandler.firstVisibleColumn = selectedMeasure;
						scoreHandler.scrollOffset = measureTop - scoreHandler.screenWidth;
					} else {
						// Otherwise scrollOffset is kept as the same fraction of the line. It is read
						// as a share of the current staff's part width (staffIndex >> 1 is that
						// staff) and scaled to the column's score width.
						float reverseScaleRatio = scoreHandler.scrollOffset
								/ scoreHandler.columns.get(scoreHandler.firstVisibleColumn).partWidths[scoreHandler.staffIndex >> 1];
						scoreHandler.scrollOffset = reverseScaleRatio
								* scoreHandler.columns.get(scoreHandler.firstVisibleColumn).scoreWidth;
					}

					// columnScroll is the summed score width of all columns before firstVisibleColumn,
					// plus scrollOffset.
					scoreHandler.columnScroll = 0.0f;
					for (int i = 0; i < scoreHandler.firstVisibleColumn; ++i) {
						scoreHandler.columnScroll += scoreHandler.columns.get(i).scoreWidth;
					}

					scoreHandler.columnScroll += scoreHandler.scrollOffset;
					// The thumb scales columnScroll and screenWidth by screenWidth / totalWidth.
					// Example: total 2000, view 500, columnScroll 400 give cursorLeft 100 and cursorRight
					// 225.
					scoreHandler.cursorLeft = (scoreHandler.columnScroll / scoreHandler.totalWidth) * scoreHandler.screenWidth;
					scoreHandler.cursorRight = scoreHandler.cursorLeft
							+ (scoreHandler.screenWidth / scoreHandler.totalWidth) * scoreHandler.screenWidth;

					// Undo history is reset only after the column has been recalculated and the
					// scroll state rebuilt.
					UndoHistory.resetHistoryAndBackground(scoreHandler);

					editToolbar.setVisibility(View.INVISIBLE);
					editToolbar.startAnimation(hideAnimation);

					// The switch to viewing mode comes last, after the toolbar has started its
					// hide animation.
					scoreHandler.setTouchMode((byte) 2);
				}

				// Runs on every Back that ends edit mode, even when no column was being edited.
				contentRoot.removeView(helpOverlay);

				scoreView.invalidate();
				return true;
			} else {
				if (scoreHandler.playing) { // Stop playback
					scoreHandler.playing = false;
					player.stop();
					scoreView.invalidate();
					return true;
				} else if (unsaved) { // Ask before exit
					// The buttons read 是 (yes) and 否 (no). Yes goes to ExitConfirmListener and no
					// goes to DismissDialogClickListener. Returning true keeps the screen open
					// until the user picks one.
					new AlertDialog.Builder(this)
							.setIcon(R.drawable.exit_warning_icon)
							.setTitle(getResources().getString(R.string.exit_unsaved_title))
							.setPositiveButton("是", new ExitConfirmListener(this))
							.setNegativeButton("否", new DismissDialogClickListener(this)).show();
					return true;
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Menu during viewing-mode playback stops the player and still falls through to super,
			// so the options menu can open. In any other mode onPrepareOptionsMenu keeps the menu
			// closed.
			if (scoreHandler.playing && scoreHandler.touchMode == 2) {
				// Stop playback
				scoreHandler.playing = false;
				player.stop();
				scoreView.invalidate();
			}
		}

		// Keys not consumed above go to the default Activity handling. That includes Back in
		// viewing mode with nothing playing and nothing unsaved.
		return super.onKeyDown(keyCode, event);
	}

	/** Set score info and attach and start info dialog. */
	final void showSettingsDialog() {
		// The fields are refilled from scoreHandler on each call, because the dialog and its views
		// are built once and cached.
		titleEdit.setText(scoreHandler.songTitle);
		subtitleEdit.setText(scoreHandler.songSubtitle);
		composerEdit.setText(scoreHandler.composerName);
		lyricistEdit.setText(scoreHandler.lyricist);
		arrangerEdit.setText(scoreHandler.arranger);
		copyrightEdit.setText(scoreHandler.copyright);
		// The tempo bar stores tempo minus 60. Example: tempo 120 sets progress 60, and the label
		// reads back 60 + 60 = 120. SeekBar clamps progress to its range, so the label is taken
		// from getProgress rather than from tempo.
		tempoSeekBar.setProgress(scoreHandler.tempo - 60);
		tempoLabel.setText("" + (tempoSeekBar.getProgress() + 60));

		// DIALOG_SHOWINFO ignores args, so null is passed. Its OK button goes to
		// SaveSettingsListener.
		showDialog(DIALOG_SHOWINFO, null);
	}

	/** Drop broken slurs of a note. Return 3 if a slur was dropped, otherwise 1. */
	static int checkTies(EditActivity activity, ScoreSymbol symbol) {
		// Result 1 means no slur was dropped, and every dropped slur sets 3. A slur whose ends are in
		// the same part is kept.
		int result = 1;
		// Only a ScoreNote2 whose slurs list is not null is examined. Every other symbol returns 1
		// untouched.
		if (symbol.getClass().equals(ScoreNote2.class)) {
			ScoreNote2 note = (ScoreNote2) symbol;
			if (note.slurs != null) {
				// Walks back from the end, so removing the slur at i moves none still to come.
				for (int i = note.slurs.size() - 1; i >= 0; i--) {
					Slur tie = note.slurs.get(i);
					// A slur with no notes array is removed from this note.
					if (tie.notes == null) {
						note.slurs.remove(i);
						String message = activity.getResources().getString(R.string.broken_tie_removed);
						// MusicXmlReader.warnings is a shared static list. The contains check
						// keeps each message at most once, however many slurs are dropped.
						if (!MusicXmlReader.warnings.contains(message)) {
							MusicXmlReader.warnings.add(message);
						}
					} else if (tie.notes[0] != null && tie.notes[1] != null) {
						// Slurs spanning two parts are removed from both end notes.
						if (tie.notes[0].index == tie.notes[1].index) {
							continue;
						}
						tie.notes[0].slurs.remove(tie);
						tie.notes[1].slurs.remove(tie);
						String message = activity.getResources().getString(R.string.tie_across_parts_removed);
						if (!MusicXmlReader.warnings.contains(message)) {
							MusicXmlReader.warnings.add(message);
						}
					} else {
						// With one end missing, this note's end is cleared before the slur is
						// removed.
						if (tie.notes[0] != null && tie.notes[0].equals(note)) {
							tie.notes[0] = null;
						}
						if (tie.notes[1] != null && tie.notes[1].equals(note)) {
							tie.notes[1] = null;
						}
						note.slurs.remove(i);
						String message = activity.getResources().getString(R.string.broken_tie_removed);
						if (!MusicXmlReader.warnings.contains(message)) {
							MusicXmlReader.warnings.add(message);
						}
					}
					result = 3;
				}
				return result;
			}
		} else {
			symbol.getClass().equals(SymbolItem.class);
		}
		return result;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for user drags and for setProgress in showSettingsDialog alike, because fromUser is
		// not checked. Example: progress 45 shows 105.
		tempoLabel.setText("" + (progress + 60));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/** Show the progress dialog and start the check. */
	static void startCheck(EditActivity activity) {
		// The spinner is shown before the call so it covers the wait. exportTask and exportRequest
		// must already be set, and onCreate sets them just before calling this.
		activity.showDialog(DIALOG_CS_LOAD);
		activity.exportTask.a(activity.exportRequest);
	}

	/** Show one of the two check result dialogs. */
	static void showCheckDialog(EditActivity activity, boolean positive) {
		// Both result dialogs cannot be cancelled and send their positive button to
		// CheckPositiveListener. They differ in message and in the listener on the exit button.
		if (positive) {
			activity.showDialog(DIALOG_CS_SAVE);
		} else {
			activity.showDialog(DIALOG_CS_EXIT);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Activity calls this once per id and reuses the dialog on later showDialog calls. The
		// text passed in args for ids 1 and 3 therefore shapes the dialog only the first time.
		// Unknown ids return null.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CS_LOAD:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(getResources().getString(R.string.preparing_dialog));
			loadingDialog.setCancelable(false);
			dialog = loadingDialog;
			break;
		case DIALOG_CS_EXIT:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.application_name)
					.setMessage(R.string.network_fail_msg)
					.setPositiveButton(R.string.vote_retry,
							new CheckPositiveListener(this))
					.setNegativeButton(R.string.exit_button,
							new ExitOnClickListener(this))
					.setCancelable(false).create();
			break;
		case DIALOG_CS_SAVE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.application_name)
					.setMessage(R.string.license_finished_msg)
					.setPositiveButton(R.string.license_reload_btn,
							new CheckPositiveListener(this))
					.setNegativeButton(R.string.exit_button,
							new FinishOnClickListener(this))
					.setCancelable(false).create();
			break;
		case 1:
			// Reads text from args, so this id must be shown through the two-argument showDialog
			// with a non-null Bundle.
			dialog = new AlertDialog.Builder(this)
					.setTitle("NOTICE")
					.setMessage(args.getString("text"))
					.setPositiveButton("Exit", new CloseOnClickListener(this))
					.create();
			break;
		case DIALOG_SHOWINFO:
			dialog = new AlertDialog.Builder(this)
					.setView(dialogView)
					.setPositiveButton("OK", new SaveSettingsListener(this)).create();
			break;
		case DIALOG_SHOWNOTE:
			dialog = new AlertDialog.Builder(this)
					.setTitle("NOTICE")
					.setMessage(args.getString("text"))
					.setPositiveButton("OK", null).create();
			break;
		case DIALOG_PROGRESS:
			// progressDialog is reassigned by four ids, so it holds whichever of these spinners
			// was created last.
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.saving_dialog));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case DIALOG_LOAD_DOC:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.loading_score_dialog));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case DIALOG_EXPORT_MIDI:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.preparing_midi_dialog));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		case DIALOG_EXPORT_XML_MAIL:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.preparing_xml_mail_dialog));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/** Handle the share menu items. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids 1 to 5 come from the context menu built for Share. Items 1 and 2 write into the
		// app folder with an overwrite prompt, items 3 and 4 write into its send subfolder without
		// one, and item 5 offers ringtone or alarm.
		switch (item.getItemId()) {
		case 1: // Export xml to SD card
			File sdPath;
			// Each item needs mounted external storage. Otherwise only a toast is shown.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdPath = Environment.getExternalStorageDirectory();
				File folder = new File(sdPath, getResources().getString(R.string.app_name));
				if (!folder.exists()) {
					folder.mkdirs();
				}

				// The file is named after the song title, or Untitled when the title is empty.
				// Example: the title Waltz gives Waltz.xml inside the app folder.
				String filePath = folder.getPath() + "/Untitled.xml";
				if (!scoreHandler.songTitle.equals("")) {
					filePath = folder.getPath() + "/" + scoreHandler.songTitle + ".xml";
				}

				// Existing files are matched by exact path against the folder listing, and the
				// loop stops at the first match. A match shows an overwrite prompt whose yes
				// button passes the path to the save listener.
				File[] files = folder.listFiles();
				boolean findExistingFile = false;
				for (int i = 0; i < files.length; ++i) {
					if (files[i].getPath().equals(filePath)) {
						String fileName = "Untitled.xml";
						if (!scoreHandler.songTitle.equals("")) {
							fileName = scoreHandler.songTitle + ".xml";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources()
								.getString(R.string.file_exists_overwrite, fileName));
						DialogInterface.OnClickListener buttonClickListener = new SaveDialogClickListener(this,
								filePath);
						builder.setPositiveButton("是", buttonClickListener)
								.setNegativeButton("否", new CancelDialogClickListener(this)).show();
						findExistingFile = true;
						break;
					}
				}

				// With no clash, the save starts at once behind the saving spinner.
				if (!findExistingFile) {
					showDialog(DIALOG_PROGRESS);
					new SaveDocumentThread(this, filePath).start();
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
			}
			break;
		case 2: // Export midi to SD card
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdPath = Environment.getExternalStorageDirectory();
				File folder = new File(sdPath, getResources().getString(R.string.app_name));
				if (!folder.exists()) {
					folder.mkdirs();
				}

				String filePath = folder.getPath() + "/Untitled.mid";
				if (!scoreHandler.songTitle.equals("")) {
					filePath = folder.getPath() + "/" + scoreHandler.songTitle + ".mid";
				}

				File[] files = folder.listFiles();
				boolean findExistingFile = false;
				for (int i = 0; i < files.length; ++i) {
					if (files[i].getPath().equals(filePath)) {
						String fileName = "Untitled.mid";
						if (!scoreHandler.songTitle.equals("")) {
							fileName = scoreHandler.songTitle + ".mid";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getResources()
								.getString(R.string.file_exists_overwrite, fileName));
						DialogInterface.OnClickListener buttonClickListener = new ExportMidiDialogClickListener(this,
								filePath);
						builder.setPositiveButton("是", buttonClickListener)
								.setNegativeButton("否", new DismissDialogClickListener(this)).show();
						findExistingFile = true;
						break;
					}
				}

				if (!findExistingFile) {
					showDialog(DIALOG_EXPORT_MIDI);
					// prepareMidi is called on the UI thread before the worker thread starts. Play
					// and the send-folder export use the same order.
					scoreHandler.prepareMidi();
					new ExportMidiWorkerThread(this, filePath).start();
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
			}
			break;
		case 3: // Export xml into the "send" folder
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdPath = Environment.getExternalStorageDirectory();
				// The send folder is created under the app folder when missing. Unlike items 1 and
				// 2, no existing-file check is made.
				File tmpFolder = new File(sdPath + "/" + getResources().getString(R.string.app_name), "send");
				if (!tmpFolder.exists()) {
					tmpFolder.mkdirs();
				}

				String fileName = "Untitled.xml";
				if (!scoreHandler.songTitle.equals("")) {
					fileName = scoreHandler.songTitle + ".xml";
				}

				showDialog(DIALOG_EXPORT_XML_MAIL);
				new ExportXmlEmailThread(this, tmpFolder, fileName).start();
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
			}
			break;
		case 4: // Export midi into the "send" folder
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				sdPath = Environment.getExternalStorageDirectory();
				File tmpFolder = new File(sdPath + "/" + getResources().getString(R.string.app_name), "send");
				if (!tmpFolder.exists()) {
					tmpFolder.mkdirs();
				}

				String fileName = "Untitled.mid";
				if (!scoreHandler.songTitle.equals("")) {
					fileName = scoreHandler.songTitle + ".mid";
				}

				showDialog(DIALOG_EXPORT_MIDI);
				scoreHandler.prepareMidi();
				new ExportMidiEmailThread(this, tmpFolder, fileName).start();
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
			}
			break;
		case 5:
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File storageDir = Environment.getExternalStorageDirectory();
				// The items are listed ringtone first and alarm second, and that order is what the
				// click listener receives.
				String[] types = { getResources().getString(R.string.set_as_ringtone),
						getResources().getString(R.string.set_as_alarm) };
				DialogInterface.OnClickListener select = new RingtoneAlarmDialogClickListener(this, storageDir);
				new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.ringtone_alarm_title))
						.setItems(types, select).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_not_mounted), Toast.LENGTH_LONG).show();
			}
			break;
		}

		// The superclass result is returned even when an item was handled here.
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are the cases of onOptionsItemSelected. Each item's order equals its id.
		menu.add(0, 1, 1, "Play").setIcon(R.drawable.menu_play);
		menu.add(0, 2, 2, "Save").setIcon(R.drawable.menu_save);
		menu.add(0, 3, 3, "Share").setIcon(R.drawable.menu_share);
		menu.add(0, 4, 4, "Settings").setIcon(R.drawable.menu_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the menu from showing, so the menu actions are reachable only in
		// viewing mode 2 with no overlay open.
		if ((scoreHandler.touchMode != 2) || (overlayView != null)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: // Play
			// The score counts as empty when every staff is hidden, or when there are no staffs.
			// Example: hidden flags true, false, true give a score that can play.
			boolean isEmptyScore = true;
			for (int i = 0; i < scoreHandler.voiceCount; ++i) {
				if (!scoreHandler.staffHidden[i]) {
					isEmptyScore = false;
					break;
				}
			}

			if (isEmptyScore) {
				Toast.makeText(this, R.string.nothing_to_play, Toast.LENGTH_LONG).show();
			} else {
				// The MIDI spinner also covers preparation for playback.
				showDialog(DIALOG_EXPORT_MIDI);
				scoreHandler.prepareMidi();

				// Turn off selections
				if (scoreHandler.selectedColumn != null) {
					scoreHandler.selectedColumn = null;
					columnToolbar.setVisibility(View.INVISIBLE);
				}

				// Set target playback location
				scoreHandler.playPosition = scoreHandler.firstVisibleColumn;
				// If the top line is partly scrolled off, scroll back by scrollOffset plus the margin
				// and leave notifyEnd set. Otherwise message 4 goes to the handler at once.
				if (scoreHandler.scrollOffset > 0.0f) {
					scoreHandler.startFlingScroll(-scoreHandler.scrollOffset - NoteResources.scrollMargin);
					scoreHandler.notifyEnd = true;
				} else {
					handler.sendEmptyMessage(4);
				}

				scoreView.invalidate();
			}
			break;
		case 2: // Save
			if (unsaved) {
				showDialog(DIALOG_PROGRESS);

				// unsaved is cleared just before the thread starts, which sets it again if the write
				// fails. Further Save presses do nothing until unsaved is set again.
				unsaved = false;
				new ScoreFinalizer(this).start(); // Start save thread
			}
			break;
		case 3: // Share
			// The share items come from a context menu on scoreView; onContextItemSelected handles
			// its item ids 1 to 5.
			scoreView.setOnCreateContextMenuListener(new ContextMenuBuilder(this));
			scoreView.showContextMenu();
			break;
		case 4: // Settings
			LayoutInflater inflater = getLayoutInflater();
			// The overlay is inflated anew each time it opens and laid on top of the score. Back
			// or closeStaffConfig removes it and clears overlayView. When it opens, selectedView
			// becomes the first row, or null when there are no staffs.
			overlayView = inflater.inflate(R.layout.staff_config, null);
			contentRoot.addView(overlayView);

			ImageButton upButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_up);
			ImageButton downButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_down);
			ImageButton deleteButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_delete);
			ImageButton cutButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_cut);
			ImageButton copyButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_copy);
			ImageButton pasteButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_paste);
			ImageButton visibilityButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_visibility);
			ImageButton cancelButton = (ImageButton) overlayView.findViewById(R.id.cutcopypaste_cancel);
			LinearLayout instrumentList = (LinearLayout) overlayView.findViewById(R.id.instrument_list);

			// Add instrument rows
			for (int count = 0; count < scoreHandler.voiceCount; ++count) {
				// Each inflate call with instrumentList as its root appends one row, so list child
				// i stands for staff i.
				inflater.inflate(R.layout.staff_item, instrumentList).findViewById(R.id.staff_config_item);
			}

			// Bind events
			StaffConfigClickListener staffConfigListener = new StaffConfigClickListener(this, instrumentList);
			upButton.setOnClickListener(staffConfigListener);
			downButton.setOnClickListener(staffConfigListener);
			deleteButton.setOnClickListener(staffConfigListener);
			cutButton.setOnClickListener(staffConfigListener);
			copyButton.setOnClickListener(staffConfigListener);
			pasteButton.setOnClickListener(staffConfigListener);
			cancelButton.setOnClickListener(staffConfigListener);
			visibilityButton.setOnClickListener(staffConfigListener);

			// Initialize instrument list
			for (int count = 0; count < scoreHandler.voiceCount; ++count) {
				View instrumentRow = instrumentList.getChildAt(count);
				TextView label = (TextView) instrumentRow.findViewById(R.id.instrument_label);
				StaffConfigItemView layout = (StaffConfigItemView) instrumentRow.findViewById(R.id.staff_config_item);
				ImageView imageView = (ImageView) instrumentRow.findViewById(R.id.instrument_visibility);
				label.setOnClickListener(staffItemClickListener);
				layout.setOnClickListener(staffItemClickListener);
				imageView.setOnClickListener(staffItemClickListener);

				// Set visual states
				layout.setState(scoreHandler.staffClefs[count], scoreHandler.staffKeys[count]);
				// Label mode 0 marks a single staff. Mode 1 marks the first row of a type-3 pair,
				// which carries the name. Mode 2 marks the second row, whose name is left blank.
				if (NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[count]] != 3) {
					layout.setLabel((byte) 0);
					label.setText(NoteResources.instrumentNames[scoreHandler.staffInstruments[count]]);
				} else if (scoreHandler.staffClefs[count] == 1) {
					layout.setLabel((byte) 1);
					label.setText(NoteResources.instrumentNames[scoreHandler.staffInstruments[count]]);
				} else if (scoreHandler.staffClefs[count] == 2) {
					layout.setLabel((byte) 2);
					label.setText("");
				}
				layout.invalidate();

				// Set visibility icon
				if (scoreHandler.staffHidden[count]) {
					imageView.setImageResource(R.drawable.staff_hidden);
				} else {
					imageView.setImageResource(R.drawable.staff_visible);
				}
			}

			// Select the top one
			selectedView = instrumentList.getChildAt(0);
			break;
		}

		return true;
	}

	/** Save the score as the menu's Save does; the save dialog's button calls this. */
	final void saveScore() {
		// Unlike the Save item, this runs whether or not unsaved is set.
		showDialog(DIALOG_PROGRESS);
		unsaved = false;
		new ScoreFinalizer(this).start();
	}

	/**
	 * Move a row of index count steps to up or down.
	 * 
	 * @param list
	 *            Layout to move staff rows. Must be vertical LinearLayout.
	 * @param index
	 *            Index of row to move in the list layout.
	 * @param count
	 *            Number of steps to move.
	 * @param up
	 *            Move up if true, and down if false.
	 */
	final void moveStaff(LinearLayout list, int index, int count, boolean up) {
		// Moving up needs index >= count, and moving down needs index + count below the row count;
		// otherwise nothing changes. The row view moves first, then the same move is applied to
		// the score arrays, and bracket groups are recomputed.
		View row = list.getChildAt(index);
		if (up) { // Up
			if (index > (count - 1)) {
				list.removeView(row);
				list.addView(row, index - count);

				swapStaffRows(index, count);

				scoreHandler.markBracketGroups();
			}
		} else { // Down
			if (index < (list.getChildCount() - count)) {
				list.removeView(row);
				list.addView(row, index + count);

				swapStaffRows(index, -count);

				scoreHandler.markBracketGroups();
			}
		}
	}

	/** 
	 * Move a row of index count steps to up or down. 
	 * 
	 * @param i Row to move.
	 * @param count Times to swap. Nothing happens if it is zero. If it is positive, move upwards, move downwards otherwise.
	 */
	private void swapStaffRows(int i, int count) {
		if (count == 0) {
			return;
		}
		
		// Each pass swaps row i with row i - count and then moves count one step toward zero,
		// which rotates a block of rows. Example: rows A, B, C with i 2 and count 2 swap 2 with 0
		// (C, B, A), then 2 with 1 (C, A, B), so C moves up two places and the others shift down.
		final int step = count > 0 ? -1 : 1;
		while (count != 0) {
			// Swap staff instruments
			byte t = scoreHandler.staffInstruments[i];
			scoreHandler.staffInstruments[i] = scoreHandler.staffInstruments[i - count];
			scoreHandler.staffInstruments[i - count] = t;

			// Swap staff clefs
			t = scoreHandler.staffClefs[i];
			scoreHandler.staffClefs[i] = scoreHandler.staffClefs[i - count];
			scoreHandler.staffClefs[i - count] = t;

			// Swap staff hidden flags
			boolean td = scoreHandler.staffHidden[i];
			scoreHandler.staffHidden[i] = scoreHandler.staffHidden[i - count];
			scoreHandler.staffHidden[i - count] = td;

			// Swap staff wedges and update their voice
			Iterator<SlurRenderer> itr = scoreHandler.wedgeLists[i].iterator();
			// Wedges store their own voice index. The wedges in both lists are renumbered to their
			// new row before the lists trade places.
			while (itr.hasNext()) {
				SlurRenderer slot = itr.next();
				slot.voice = i - count;
			}
			itr = scoreHandler.wedgeLists[i - count].iterator();
			while (itr.hasNext()) {
				SlurRenderer slot = itr.next();
				slot.voice = i;
			}
			LinkedList slurs = scoreHandler.wedgeLists[i];
			scoreHandler.wedgeLists[i] = scoreHandler.wedgeLists[i - count];
			scoreHandler.wedgeLists[i - count] = slurs;

			// Swap staff keys
			t = scoreHandler.staffKeys[i];
			scoreHandler.staffKeys[i] = scoreHandler.staffKeys[i - count];
			scoreHandler.staffKeys[i - count] = t;

			// Swap staff triplet counts
			int ti = scoreHandler.tripletCounts[i];
			scoreHandler.tripletCounts[i] = scoreHandler.tripletCounts[i - count];
			scoreHandler.tripletCounts[i - count] = ti;

			// Swap staff quintuplet counts
			ti = scoreHandler.quintupletCounts[i];
			scoreHandler.quintupletCounts[i] = scoreHandler.quintupletCounts[i - count];
			scoreHandler.quintupletCounts[i - count] = ti;

			// Swap staff spacing
			float tf = scoreHandler.rowTotals[i];
			scoreHandler.rowTotals[i] = scoreHandler.rowTotals[i - count];
			scoreHandler.rowTotals[i - count] = tf;

			// Each staff owns two slots at 2i and 2i + 1 in noteLists, filledDurations and
			// beamLists, and one slot at i in dynamicsLists and partWidths. Every StaffRow in
			// columns gets the same swap, and symbols and dynamics marks are renumbered as they
			// move.
			Iterator<StaffRow> trackItr = scoreHandler.columns.iterator();
			while (trackItr.hasNext()) {
				StaffRow track = trackItr.next();

				// Update symbols' part index
				Iterator<ScoreSymbol> symbolItr = track.noteLists[i << 1].iterator();
				while (symbolItr.hasNext()) {
					ScoreSymbol sym = symbolItr.next();
					sym.setPosition((i - count) << 1);
				}
				symbolItr = track.noteLists[(i - count) << 1].iterator();
				while (symbolItr.hasNext()) {
					ScoreSymbol sym = symbolItr.next();
					sym.setPosition(i << 1);
				}
				symbolItr = track.noteLists[(i << 1) + 1].iterator();
				while (symbolItr.hasNext()) {
					ScoreSymbol sym = symbolItr.next();
					sym.setPosition(((i - count) << 1) + 1);
				}
				symbolItr = track.noteLists[((i - count) << 1) + 1].iterator();
				while (symbolItr.hasNext()) {
					ScoreSymbol sym = symbolItr.next();
					sym.setPosition((i << 1) + 1);
				}
				LinkedList symbols = track.noteLists[i << 1];
				track.noteLists[i << 1] = track.noteLists[(i - count) << 1];
				track.noteLists[(i - count) << 1] = symbols;
				symbols = track.noteLists[(i << 1) + 1];
				track.noteLists[(i << 1) + 1] = track.noteLists[((i - count) << 1) + 1];
				track.noteLists[((i - count) << 1) + 1] = symbols;

				// Update dynamics marks' staff index
				Iterator<ComposerNote> tieNoteItr = track.dynamicsLists[i].iterator();
				while (tieNoteItr.hasNext()) {
					ComposerNote tieNote = tieNoteItr.next();
					tieNote.trackIndex = i - count;
				}
				tieNoteItr = track.dynamicsLists[i - count].iterator();
				while (tieNoteItr.hasNext()) {
					ComposerNote tieNote = tieNoteItr.next();
					tieNote.trackIndex = i;
				}
				LinkedList tieNotes = track.dynamicsLists[i];
				track.dynamicsLists[i] = track.dynamicsLists[i - count];
				track.dynamicsLists[i - count] = tieNotes;

				// Swap filled durations
				tf = track.filledDurations[i << 1];
				track.filledDurations[i << 1] = track.filledDurations[(i - count) << 1];
				track.filledDurations[(i - count) << 1] = tf;
				tf = track.filledDurations[(i << 1) + 1];
				track.filledDurations[(i << 1) + 1] = track.filledDurations[((i - count) << 1) + 1];
				track.filledDurations[((i - count) << 1) + 1] = tf;

				// Swap beam lists
				ArrayList beams = track.beamLists[i << 1];
				track.beamLists[i << 1] = track.beamLists[(i - count) << 1];
				track.beamLists[(i - count) << 1] = beams;
				beams = track.beamLists[(i << 1) + 1];
				track.beamLists[(i << 1) + 1] = track.beamLists[((i - count) << 1) + 1];
				track.beamLists[((i - count) << 1) + 1] = beams;

				// Swap part widths
				tf = track.partWidths[i];
				track.partWidths[i] = track.partWidths[i - count];
				track.partWidths[i - count] = tf;

				// Swap the optional per-staff arrays
				if (track.timeSigXs != null) {
					tf = track.timeSigXs[i];
					track.timeSigXs[i] = track.timeSigXs[i - count];
					track.timeSigXs[i - count] = tf;
				}

				if (track.headerEndXs != null) {
					tf = track.headerEndXs[i];
					track.headerEndXs[i] = track.headerEndXs[i - count];
					track.headerEndXs[i - count] = tf;
				}

				if (track.scoreTimeSigXs != null) {
					tf = track.scoreTimeSigXs[i];
					track.scoreTimeSigXs[i] = track.scoreTimeSigXs[i - count];
					track.scoreTimeSigXs[i - count] = tf;
				}

				if (track.columnStarts != null) {
					tf = track.columnStarts[i];
					track.columnStarts[i] = track.columnStarts[i - count];
					track.columnStarts[i - count] = tf;
				}
			}

			count += step;
		}

		// After all swaps, the line table is rebuilt from scratch for every voice, with seven
		// entries each.
		scoreHandler.lineTable = new byte[scoreHandler.voiceCount][];
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			scoreHandler.lineTable[v] = new byte[7];
			scoreHandler.fillLineTable(v);
		}
	}

	/** Insert a new staff row into arrays. */
	final void insertStaffRow(int numberOfRow, int instrument, int clef) {
		// voiceCount is raised first, so every array below is sized for the new count. numberOfRow
		// may range from 0 to the new voiceCount - 1. Entries at or after it are read from one
		// index lower. Example: inserting at 1 into [A,B] yields [A,new,B].
		scoreHandler.voiceCount++;
		scoreHandler.rowCount = scoreHandler.voiceCount << 1;

		// Layout metrics are recomputed for the new staff count before any array is rebuilt.
		scoreHandler.layoutMetrics(scoreHandler.screenHeight);

		byte[] staffInstruments = new byte[scoreHandler.voiceCount];
		int instrumentsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				// The value passed as instrument becomes the new staff's instrument, and clef
				// becomes its clef.
				staffInstruments[v] = (byte) instrument;
				instrumentsCopyOffset = 1;
			} else {
				staffInstruments[v] = scoreHandler.staffInstruments[v - instrumentsCopyOffset];
			}
		}
		scoreHandler.staffInstruments = staffInstruments;

		byte[] staffClefs = new byte[scoreHandler.voiceCount];
		int clefsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				staffClefs[v] = (byte) clef;
				clefsCopyOffset = 1;
			} else {
				staffClefs[v] = scoreHandler.staffClefs[v - clefsCopyOffset];
			}
		}
		scoreHandler.staffClefs = staffClefs;

		boolean[] staffHidden = new boolean[scoreHandler.voiceCount];
		int hiddenCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				// The new staff starts visible and with an empty wedge list.
				staffHidden[v] = false;
				hiddenCopyOffset = 1;
			} else {
				staffHidden[v] = scoreHandler.staffHidden[v - hiddenCopyOffset];
			}
		}
		scoreHandler.staffHidden = staffHidden;

		LinkedList[] staffSlur = new LinkedList[scoreHandler.voiceCount];
		int slurCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				staffSlur[v] = new LinkedList();
				slurCopyOffset = 1;
			} else {
				staffSlur[v] = scoreHandler.wedgeLists[v - slurCopyOffset];
			}
		}
		scoreHandler.wedgeLists = staffSlur;

		// Wedges from the inserted row onward now sit one index higher and are renumbered; wedges
		// above it keep their index.
		for (int v = numberOfRow; v < scoreHandler.voiceCount; ++v) {
			Iterator<SlurRenderer> itr = scoreHandler.wedgeLists[v].iterator();
			while (itr.hasNext()) {
				SlurRenderer slot = itr.next();
				slot.voice = v;
			}
		}

		// The new staff's key, triplet count and quintuplet count keep the array default of zero.
		byte[] staffKeys = new byte[scoreHandler.voiceCount];
		int keysCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				keysCopyOffset = 1;
				continue;
			}
			staffKeys[v] = scoreHandler.staffKeys[v - keysCopyOffset];
		}
		scoreHandler.staffKeys = staffKeys;

		// Rebuilt only after staffClefs and staffKeys have been replaced with their larger
		// versions.
		scoreHandler.lineTable = new byte[scoreHandler.voiceCount][];
		for (int count = 0; count < scoreHandler.voiceCount; ++count) {
			scoreHandler.lineTable[count] = new byte[7];
			scoreHandler.fillLineTable(count);
		}

		int[] staffTriplets = new int[scoreHandler.voiceCount];
		int tripletsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				tripletsCopyOffset = 1;
				continue;
			}
			staffTriplets[v] = scoreHandler.tripletCounts[v - tripletsCopyOffset];
		}
		scoreHandler.tripletCounts = staffTriplets;

		int[] staffQuintuplets = new int[scoreHandler.voiceCount];
		int quintupletsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				quintupletsCopyOffset = 1;
				continue;
			}
			staffQuintuplets[v] = scoreHandler.quintupletCounts[v - quintupletsCopyOffset];
		}
		scoreHandler.quintupletCounts = staffQuintuplets;

		float[] staffSpacing = new float[scoreHandler.voiceCount];
		int spacingCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == numberOfRow) {
				// The new staff's spacing is lines.size() * 12 * unit. For example, 8 lines
				// with a unit of 2.0 give 192.0.
				staffSpacing[v] = scoreHandler.columns.size() * 12 * NoteResources.unit;
				spacingCopyOffset = 1;
				continue;
			}
			staffSpacing[v] = scoreHandler.rowTotals[v - spacingCopyOffset];
		}
		scoreHandler.rowTotals = staffSpacing;

		for (StaffRow track : scoreHandler.columns) {
			// Each track gets two empty symbol lists and two empty beam lists for the new staff, a
			// zero filled-duration pair and a part width of 12 staff units.
			LinkedList<ScoreSymbol>[] symbols = new LinkedList[scoreHandler.voiceCount << 1];
			int notesCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == numberOfRow) {
					symbols[v << 1] = new LinkedList<ScoreSymbol>();
					symbols[(v << 1) + 1] = new LinkedList<ScoreSymbol>();

					notesCopyOffset = 1;
					continue;
				}
				symbols[v << 1] = track.noteLists[(v - notesCopyOffset) << 1];
				symbols[(v << 1) + 1] = track.noteLists[((v - notesCopyOffset) << 1) + 1];
			}
			track.noteLists = symbols;

			// Symbols from the new row onward get their shifted part indices 2v and 2v + 1. Rows
			// above keep theirs.
			for (int v = numberOfRow; v < scoreHandler.voiceCount; ++v) {
				Iterator<ScoreSymbol> itr = track.noteLists[v << 1].iterator();
				while (itr.hasNext()) {
					ScoreSymbol sym = itr.next();
					sym.setPosition(v << 1);
				}
				itr = track.noteLists[(v << 1) + 1].iterator();
				while (itr.hasNext()) {
					ScoreSymbol sym = itr.next();
					sym.setPosition((v << 1) + 1);
				}
			}

			LinkedList<ComposerNote>[] tieNotes = new LinkedList[scoreHandler.voiceCount];
			int tieNotesCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == numberOfRow) {
					tieNotes[v] = new LinkedList<ComposerNote>();
					tieNotesCopyOffset = 1;
				} else {
					tieNotes[v] = track.dynamicsLists[v - tieNotesCopyOffset];
				}
			}
			track.dynamicsLists = tieNotes;

			for (int v = numberOfRow; v < scoreHandler.voiceCount; ++v) {
				Iterator<ComposerNote> itr = track.dynamicsLists[v].iterator();
				while (itr.hasNext()) {
					ComposerNote tieNote = itr.next();
					tieNote.trackIndex = v;
				}
			}

			float[] staffWidth = new float[scoreHandler.voiceCount << 1];
			int widthCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == numberOfRow) {
					widthCopyOffset = 1;
					continue;
				}
				staffWidth[v << 1] = track.filledDurations[(v - widthCopyOffset) << 1];
				staffWidth[(v << 1) + 1] = track.filledDurations[((v - widthCopyOffset) << 1) + 1];
			}
			track.filledDurations = staffWidth;

			ArrayList[] staffBeams = new ArrayList[scoreHandler.voiceCount << 1];
			int beamsCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == numberOfRow) {
					staffBeams[v << 1] = new ArrayList();
					staffBeams[(v << 1) + 1] = new ArrayList();
					beamsCopyOffset = 1;
					continue;
				}
				staffBeams[v << 1] = track.beamLists[(v - beamsCopyOffset) << 1];
				staffBeams[(v << 1) + 1] = track.beamLists[((v - beamsCopyOffset) << 1) + 1];
			}
			track.beamLists = staffBeams;

			float[] staffHeight = new float[scoreHandler.voiceCount];
			int heightCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == numberOfRow) {
					staffHeight[v] = NoteResources.unit * 12;
					heightCopyOffset = 1;
				} else {
					staffHeight[v] = track.partWidths[v - heightCopyOffset];
				}
			}
			track.partWidths = staffHeight;

			// Recreate the per-staff arrays
			if (track.rowIndex == 0) {
				track.timeSigXs = new float[scoreHandler.voiceCount];
				track.headerEndXs = new float[scoreHandler.voiceCount];
				track.scoreTimeSigXs = new float[scoreHandler.voiceCount];
			}

			// columnStarts is rebuilt for every row, and the three arrays above only for the row
			// with rowIndex 0. All come back zero-filled at the new size, and refreshLayout then
			// runs over every row.
			track.columnStarts = new float[scoreHandler.voiceCount];
		}

		for (StaffRow track : scoreHandler.columns) {
			track.refreshLayout();
		}
	}

	/**
	 * Remove a staff by its ID (row index).
	 */
	final void removeStaffRow(int staffId) {
		// voiceCount is lowered first. Entries from staffId onward are read from one index higher,
		// which drops row staffId. Example: removing 1 from [A,B,C] yields [A,C]. staffId must be
		// below the old count.
		scoreHandler.voiceCount--;
		scoreHandler.rowCount = scoreHandler.voiceCount << 1;

		scoreHandler.layoutMetrics(scoreHandler.screenHeight);

		byte[] staffInstruments = new byte[scoreHandler.voiceCount];
		int instrumentsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			// The offset is set before the copy in the same pass, so slot staffId already reads
			// the row after the removed one.
			if (v == staffId) {
				instrumentsCopyOffset = 1;
			}
			staffInstruments[v] = scoreHandler.staffInstruments[v + instrumentsCopyOffset];
		}
		scoreHandler.staffInstruments = staffInstruments;

		byte[] staffClefs = new byte[scoreHandler.voiceCount];
		int clefsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				clefsCopyOffset = 1;
			}
			staffClefs[v] = scoreHandler.staffClefs[v + clefsCopyOffset];
		}
		scoreHandler.staffClefs = staffClefs;

		boolean[] staffHidden = new boolean[scoreHandler.voiceCount];
		int hiddenCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				hiddenCopyOffset = 1;
			}
			staffHidden[v] = scoreHandler.staffHidden[v + hiddenCopyOffset];
		}
		scoreHandler.staffHidden = staffHidden;

		LinkedList<SlurRenderer>[] staffSlur = new LinkedList[scoreHandler.voiceCount];
		int slurCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				slurCopyOffset = 1;
			}
			staffSlur[v] = scoreHandler.wedgeLists[v + slurCopyOffset];
		}
		scoreHandler.wedgeLists = staffSlur;

		// Wedges, symbols and dynamics marks from staffId onward move down one index and are renumbered
		// to match.
		for (int v = staffId; v < scoreHandler.voiceCount; ++v) {
			Iterator<SlurRenderer> itr = scoreHandler.wedgeLists[v].iterator();
			while (itr.hasNext()) {
				SlurRenderer slot = itr.next();
				slot.voice = v;
			}
		}

		// Unlike insert, there is no default value here: every slot copies an existing one.
		byte[] staffKeys = new byte[scoreHandler.voiceCount];
		int keysCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				keysCopyOffset = 1;
			}
			staffKeys[v] = scoreHandler.staffKeys[v + keysCopyOffset];
		}
		scoreHandler.staffKeys = staffKeys;

		scoreHandler.lineTable = new byte[scoreHandler.voiceCount][];
		for (int count = 0; count < scoreHandler.voiceCount; ++count) {
			scoreHandler.lineTable[count] = new byte[7];
			scoreHandler.fillLineTable(count);
		}

		int[] staffTriplets = new int[scoreHandler.voiceCount];
		int tripletsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				tripletsCopyOffset = 1;
			}
			staffTriplets[v] = scoreHandler.tripletCounts[v + tripletsCopyOffset];
		}
		scoreHandler.tripletCounts = staffTriplets;

		int[] staffQuintuplets = new int[scoreHandler.voiceCount];
		int quintupletsCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				quintupletsCopyOffset = 1;
			}
			staffQuintuplets[v] = scoreHandler.quintupletCounts[v + quintupletsCopyOffset];
		}
		scoreHandler.quintupletCounts = staffQuintuplets;

		float[] staffSpacing = new float[scoreHandler.voiceCount];
		int spacingCopyOffset = 0;
		for (int v = 0; v < scoreHandler.voiceCount; ++v) {
			if (v == staffId) {
				spacingCopyOffset = 1;
			}
			staffSpacing[v] = scoreHandler.rowTotals[v + spacingCopyOffset];
		}
		scoreHandler.rowTotals = staffSpacing;

		// Per StaffRow, the removed staff's two symbol lists, dynamics list, two beam lists,
		// filled-duration pair and part width are dropped. Symbols and marks from staffId onward
		// are then renumbered.
		for (StaffRow track : scoreHandler.columns) {
			LinkedList<ScoreSymbol>[] symbols = new LinkedList[scoreHandler.voiceCount << 1];
			int notesCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == staffId) {
					notesCopyOffset = 1;
				}
				symbols[v << 1] = track.noteLists[(v + notesCopyOffset) << 1];
				symbols[(v << 1) + 1] = track.noteLists[((v + notesCopyOffset) << 1) + 1];
			}
			track.noteLists = symbols;

			for (int v = staffId; v < scoreHandler.voiceCount; ++v) {
				Iterator<ScoreSymbol> itr = track.noteLists[v << 1].iterator();
				while (itr.hasNext()) {
					ScoreSymbol sym = itr.next();
					sym.setPosition(v << 1);
				}
				itr = track.noteLists[(v << 1) + 1].iterator();
				while (itr.hasNext()) {
					ScoreSymbol sym = itr.next();
					sym.setPosition((v << 1) + 1);
				}
			}

			LinkedList<ComposerNote>[] tieNotes = new LinkedList[scoreHandler.voiceCount];
			int tieNotesCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == staffId) {
					tieNotesCopyOffset = 1;
				}
				tieNotes[v] = track.dynamicsLists[v + tieNotesCopyOffset];
			}
			track.dynamicsLists = tieNotes;

			for (int v = staffId; v < scoreHandler.voiceCount; ++v) {
				Iterator<ComposerNote> itr = track.dynamicsLists[v].iterator();
				while (itr.hasNext()) {
					ComposerNote tieNote = itr.next();
					tieNote.trackIndex = v;
				}
			}

			float[] staffWidth = new float[scoreHandler.voiceCount << 1];
			int widthCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == staffId) {
					widthCopyOffset = 1;
				}
				staffWidth[v << 1] = track.filledDurations[(v + widthCopyOffset) << 1];
				staffWidth[(v << 1) + 1] = track.filledDurations[((v + widthCopyOffset) << 1) + 1];
			}
			track.filledDurations = staffWidth;

			ArrayList[] staffBeams = new ArrayList[scoreHandler.voiceCount << 1];
			int beamsCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == staffId) {
					beamsCopyOffset = 1;
				}
				staffBeams[v << 1] = track.beamLists[(v + beamsCopyOffset) << 1];
				staffBeams[(v << 1) + 1] = track.beamLists[((v + beamsCopyOffset) << 1) + 1];
			}
			track.beamLists = staffBeams;

			float[] staffHeight = new float[scoreHandler.voiceCount];
			int heightCopyOffset = 0;
			for (int v = 0; v < scoreHandler.voiceCount; ++v) {
				if (v == staffId) {
					heightCopyOffset = 1;
				}
				staffHeight[v] = track.partWidths[v + heightCopyOffset];
			}
			track.partWidths = staffHeight;

			// Recreate the per-staff arrays
			if (track.rowIndex == 0) {
				track.timeSigXs = new float[scoreHandler.voiceCount];
				track.headerEndXs = new float[scoreHandler.voiceCount];
				track.scoreTimeSigXs = new float[scoreHandler.voiceCount];
			}

			track.columnStarts = new float[scoreHandler.voiceCount];
		}

		for (StaffRow track : scoreHandler.columns) {
			track.refreshLayout();
		}
	}

	/** Add a new instrument to the score */
	private void addInstrument(int instrument) {
		// The limit is tested through countParts before anything is added, and a type-3 instrument
		// adds two staffs once it passes. selectedView must be set, because its parent list and
		// index place the new row.
		if (scoreHandler.countParts() >= 15) {
			Toast.makeText(this, R.string.too_many_staves, Toast.LENGTH_LONG).show();
		} else {
			LinearLayout list = (LinearLayout) selectedView.getParent();
			int index = list.indexOfChild(selectedView);

			if (NoteResources.instrumentStaffTypes[instrument] != 3) {
				int offset = 1;
				// Skip both rows if the selected row heads a staff pair
				if (!(scoreHandler.staffClefs[index] == 1
						&& NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3)) {
					offset = 1;
				} else {
					// Example: a pair head at index 3 gives offset 2, so the new row lands at 5,
					// after the pair's second row at 4.
					offset = 2;
				}

				// Construct instrument row
				View newRow = getLayoutInflater().inflate(R.layout.staff_item, null);
				StaffConfigItemView layout = (StaffConfigItemView) newRow.findViewById(R.id.staff_config_item);
				layout.setLabel((byte) 0);
				layout.setState(NoteResources.instrumentStaffTypes[instrument], (byte) 0);

				// Insert the new row below the selected row
				list.addView(newRow, index + offset);

				// Update text view label
				((TextView) newRow.findViewById(R.id.instrument_label)).setText(NoteResources.instrumentNames[instrument]);
				newRow.findViewById(R.id.instrument_label).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.staff_config_item).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.instrument_visibility).setOnClickListener(staffItemClickListener);

				// insertStaffRow gets the same index the row view was inserted at, which keeps
				// list child i and staff i in step.
				insertStaffRow(index + offset, instrument, NoteResources.instrumentStaffTypes[instrument]);
				newRow.invalidate();
			} else {
				int offset = 1;
				// Skip both rows if the selected row heads a staff pair
				if (scoreHandler.staffClefs[index] == 1
						&& NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3) {
					offset = 2;
				} else {
					offset = 1;
				}

				// Construct instrument row
				View newRow = getLayoutInflater().inflate(R.layout.staff_item, null);
				StaffConfigItemView layout = (StaffConfigItemView) newRow.findViewById(R.id.staff_config_item);
				layout.setLabel((byte) 1);
				layout.setState((byte) 1, (byte) 0);

				// Insert the new row below the selected row
				list.addView(newRow, index + offset);

				// Update text view label
				((TextView) newRow.findViewById(R.id.instrument_label)).setText(NoteResources.instrumentNames[instrument]);
				newRow.findViewById(R.id.instrument_label).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.staff_config_item).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.instrument_visibility).setOnClickListener(staffItemClickListener);

				// The pair goes in as two calls, clef 1 and then clef 2 at the next index, so the
				// second call finds the first already in place.
				insertStaffRow(index + offset, instrument, 1);
				newRow.invalidate(); // First row of the pair

				newRow = getLayoutInflater().inflate(R.layout.staff_item, null);
				layout = (StaffConfigItemView) newRow.findViewById(R.id.staff_config_item);
				layout.setLabel((byte) 2);
				layout.setState((byte) 2, (byte) 0);
				// Like the second rows built when the overlay opens, this row gets label mode 2,
				// and no instrument name is set on it.
				list.addView(newRow, index + 1 + offset);
				newRow.findViewById(R.id.instrument_label).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.staff_config_item).setOnClickListener(staffItemClickListener);
				newRow.findViewById(R.id.instrument_visibility).setOnClickListener(staffItemClickListener);

				insertStaffRow(index + 1 + offset, instrument, 2);
				newRow.invalidate(); // Second row of the pair
			}

			// Bracket groups are recomputed once after all inserted rows, then the score is
			// redrawn.
			scoreHandler.markBracketGroups();
			scoreView.invalidate();
		}
	}

	/** Close the staff configuration overlay, as Back does. */
	final void closeStaffConfig() {
		// overlayView is cleared so Back and onPrepareOptionsMenu treat the overlay as closed.
		contentRoot.removeView(overlayView);
		overlayView = null;
		scoreView.invalidate();
	}

	final void showWarningDialog() {
		// A staff is deleted only through StaffRemoveListener on the DELETE button. Cancel just
		// closes the dialog.
		new AlertDialog.Builder(this).setTitle("WARNING!").setMessage(R.string.delete_staff_warning)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("DELETE", new StaffRemoveListener(this)).setNegativeButton("Cancel", null)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on. Request 1 replaces the instrument of selectedView's staff,
		// and request 2 adds a new staff after it.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: // Change instrument
				// instrument_type defaults to 0. When the old and new instruments are both type 3
				// or both not, the change is made in place. A change between the two kinds splits
				// a pair or offers to make one.
				int instrument = data.getIntExtra("instrument_type", 0);
				if (selectedView != null) {
					LinearLayout list = (LinearLayout) selectedView.getParent();
					int index = list.indexOfChild(selectedView);

					// Check if both or neither are staff pairs
					if (!(NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3 || NoteResources.instrumentStaffTypes[instrument] == 3)
							|| (NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3
							&& NoteResources.instrumentStaffTypes[instrument] == 3)) {
						// For a pair, the name and instrument go to the pair's first row whichever
						// row was selected: index for clef 1, index - 1 otherwise.
						if (NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3) {
							if (scoreHandler.staffClefs[index] == 1) {
								// First row of the pair
								((TextView) selectedView.findViewById(R.id.instrument_label))
										.setText(NoteResources.instrumentNames[instrument]);
								scoreHandler.staffInstruments[index] = (byte) instrument;
							} else {
								// Second row of the pair
								((TextView) list.getChildAt(index - 1).findViewById(R.id.instrument_label))
										.setText(NoteResources.instrumentNames[instrument]);
								scoreHandler.staffInstruments[index - 1] = (byte) instrument;
							}
						} else {
							// Simple staff row
							((TextView) selectedView.findViewById(R.id.instrument_label)).setText(NoteResources.instrumentNames[instrument]);
							scoreHandler.staffInstruments[index] = (byte) instrument;
							// Tracks are reset and rebuilt only when setStaffClef returns true.
							if (scoreHandler.setStaffClef(index, NoteResources.instrumentStaffTypes[instrument])) {
								StaffConfigItemView layout = (StaffConfigItemView) selectedView
										.findViewById(R.id.staff_config_item);
								layout.setState(NoteResources.instrumentStaffTypes[instrument], layout.keySignature);
								selectedView.invalidate();
								Iterator<StaffRow> itr = scoreHandler.columns.iterator();
								while (itr.hasNext()) {
									StaffRow track = itr.next();
									track.refreshLayout();
									track.recalculate(false);
								}
							}
						}
					} else {
						// Exactly one of old and new is type 3 here. If the old one is, the pair
						// is split: both rows take the new instrument and label mode 0, each clef
						// goes through setStaffClef, and all rows are rebuilt once if either clef
						// changed.
						if (NoteResources.instrumentStaffTypes[scoreHandler.staffInstruments[index]] == 3) {
							// Split the staff pair
							if (scoreHandler.countParts() >= 15) {
								Toast.makeText(this, R.string.split_pair_too_many_staves, Toast.LENGTH_LONG).show();
							} else if (scoreHandler.staffClefs[index] == 1) {
								// Update first row
								((TextView) selectedView.findViewById(R.id.instrument_label))
										.setText(NoteResources.instrumentNames[instrument]);
								scoreHandler.staffInstruments[index] = (byte) instrument;
								StaffConfigItemView layout = (StaffConfigItemView) selectedView
										.findViewById(R.id.staff_config_item);
								layout.setLabel((byte) 0);
								boolean staffChanged = false;
								if (scoreHandler.setStaffClef(index, NoteResources.instrumentStaffTypes[instrument])) {
									layout.setState(NoteResources.instrumentStaffTypes[instrument], layout.keySignature);
									selectedView.invalidate();
									staffChanged = true;
								}
								// Update second row
								if (index + 1 < list.getChildCount()) {
									View otherRow = list.getChildAt(index + 1);
									((TextView) otherRow.findViewById(R.id.instrument_label))
											.setText(NoteResources.instrumentNames[instrument]);
									scoreHandler.staffInstruments[index + 1] = (byte) instrument;
									layout = (StaffConfigItemView) otherRow.findViewById(R.id.staff_config_item);
									layout.setLabel((byte) 0);
									if (scoreHandler.setStaffClef(index + 1, NoteResources.instrumentStaffTypes[instrument])) {
										layout.setState(NoteResources.instrumentStaffTypes[instrument], layout.keySignature);
										otherRow.invalidate();
										staffChanged = true;
									}
								}
								if (staffChanged) {
									Iterator<StaffRow> itr = scoreHandler.columns.iterator();
									while (itr.hasNext()) {
										StaffRow track = itr.next();
										track.refreshLayout();
										track.recalculate(false);
									}
								}
							} else if (scoreHandler.staffClefs[index] == 2) {
								// Update second row
								((TextView) selectedView.findViewById(R.id.instrument_label))
										.setText(NoteResources.instrumentNames[instrument]);
								scoreHandler.staffInstruments[index] = (byte) instrument;
								StaffConfigItemView layout = (StaffConfigItemView) selectedView
										.findViewById(R.id.staff_config_item);
								layout.setLabel((byte) 0);
								boolean staffChanged = false;
								if (scoreHandler.setStaffClef(index, NoteResources.instrumentStaffTypes[instrument])) {
									layout.setState(NoteResources.instrumentStaffTypes[instrument], layout.keySignature);
									selectedView.invalidate();
									staffChanged = true;
								}
								// Update first row
								if (index - 1 >= 0) {
									View otherRow = list.getChildAt(index - 1);
									((TextView) otherRow.findViewById(R.id.instrument_label))
											.setText(NoteResources.instrumentNames[instrument]);
									scoreHandler.staffInstruments[index - 1] = (byte) instrument;
									layout = (StaffConfigItemView) otherRow.findViewById(R.id.staff_config_item);
									layout.setLabel((byte) 0);
									if (scoreHandler.setStaffClef(index - 1, NoteResources.instrumentStaffTypes[instrument])) {
										layout.setState(NoteResources.instrumentStaffTypes[instrument], layout.keySignature);
										otherRow.invalidate();
										staffChanged = true;
									}
								}
								if (staffChanged) {
									Iterator<StaffRow> itr = scoreHandler.columns.iterator();
									while (itr.hasNext()) {
										StaffRow track = itr.next();
										track.refreshLayout();
										track.recalculate(false);
									}
								}
							}
						} else {
							// New staff pair
							singleChoiceIndex = 0;
							if (scoreHandler.staffClefs[index] == 1) {
								singleChoiceIndex = 0;
							} else if (scoreHandler.staffClefs[index] == 2) {
								singleChoiceIndex = 2;
							} else if (scoreHandler.staffClefs[index] == 4) {
								singleChoiceIndex = 0;
							}

							new AlertDialog.Builder(this)
									.setTitle(R.string.pair_staff_title)
									.setSingleChoiceItems(
											R.array.staff_pairing_choices,
											singleChoiceIndex,
											new ChoiceClickListener(this))
									.setPositiveButton("OK", new StaffNoteListener(this,
											instrument, index, list))
									.setNegativeButton("Cancel", null)
									.show();
						}
					}
				}
				break;
			case 2: // Add instrument
				int instrumentType = data.getIntExtra("instrument_type", 0);
				addInstrument(instrumentType);
				break;
			}
		}
	}

	/** Recursive release all views from the screen. */
	private void releaseViews(View view) {
		// Depth first: each view's background drawable is detached from its callback and removed,
		// its children are released in turn, and only then are the children removed from the
		// group. A null view fails both checks and does nothing.
		if (view != null && view.getBackground() != null) {
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onDestroy() {
		// A score opened from another app releases the static NoteResources and calls
		// exportTask.a() when it is set, then ends the process.
		if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
			// Opened from another app: clean up and end the process
			NoteResources.release();

			if (exportTask != null) {
				exportTask.a();
			}

			// killProcess on this app's own pid ends the process, so the view release below is
			// reached on the internal launch path.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// Release views and backgrounds
		releaseViews(contentRoot);

		super.onDestroy();
	}
}
