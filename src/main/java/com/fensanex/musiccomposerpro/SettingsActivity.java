/*
 * Runs the settings screen: six checkboxes and two seek bars are filled from the "settings"
 * preferences, the static flags in NoteResources and the scale values in ScoreTouchHandler, and
 * only then get listeners that share one preferences editor. The seek bar positions at creation
 * are remembered. When back is pressed after either bar has moved, the activity shows the
 * non-cancelable dialog 5, starts ApplySettingsThread and consumes the key; otherwise back behaves
 * as usual. On destroy, backgrounds are detached and child views removed across the whole settings
 * tree.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class SettingsActivity extends Activity {
	private CheckBox tutorialCheckBox, barNumbersCheckBox, highlightCheckBox, touchLineCheckBox, autoScrollCheckBox, promptToneCheckBox;
	private Button aboutButton;
	private SeekBar scoreViewScaleSeekBar,oneStaffScaleSeekBar;
	private int initialOneStaffScale,initialScoreViewScale;
	ProgressDialog progressDialog;
	
	Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.settings);
		
		SharedPreferences preferences = this.getSharedPreferences("settings", MODE_PRIVATE);
		Editor editor = preferences.edit();
		
		handler = new SettingsHandler(this);
		
		tutorialCheckBox = (CheckBox) findViewById(R.id.tutorial);
		barNumbersCheckBox = (CheckBox) findViewById(R.id.checkbox_note_c);
		highlightCheckBox = (CheckBox) findViewById(R.id.checkbox_note_d);
		touchLineCheckBox = (CheckBox) findViewById(R.id.checkbox_note_e);
		autoScrollCheckBox = (CheckBox) findViewById(R.id.checkbox_note_f);
		promptToneCheckBox = (CheckBox) findViewById(R.id.checkbox_note_g);
		aboutButton = (Button) findViewById(R.id.confirm_button);
		oneStaffScaleSeekBar = (SeekBar) findViewById(R.id.seekbar_speed);
		scoreViewScaleSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
		
		// Checked only when both first-time flags are true, and a missing key counts as true, so a
		// fresh install shows this box checked.
		tutorialCheckBox.setChecked(preferences.getBoolean("firsttime_editview", true) && 
				preferences.getBoolean("firsttime_scoreview", true));
		barNumbersCheckBox.setChecked(NoteResources.showBarNumbers);
		highlightCheckBox.setChecked(NoteResources.highlightNewStuff);
		touchLineCheckBox.setChecked(NoteResources.drawTouchLine);
		autoScrollCheckBox.setChecked(NoteResources.autoScrollWhenAddNote);
		promptToneCheckBox.setChecked(NoteResources.promptToneWhenAddNote);
		
		// This is the default value to check against to determine
		// whether the settings have changed.
		
		oneStaffScaleSeekBar.setProgress((int) ((30.0f-ScoreTouchHandler.scaleOneStaff) / ScoreTouchHandler.ONE_STAFF_SCALE_STEP));
		// Progress counts steps below a fixed ceiling, so a larger scale gives a smaller progress
		// and the cast drops any fraction; with a step of 5, a scale of 62 gives (80-62)/5 = 3.6,
		// stored as 3.
		scoreViewScaleSeekBar.setProgress((int) ((80.0f-ScoreTouchHandler.scaleScoreView) / ScoreTouchHandler.SCORE_VIEW_SCALE_STEP));
		
		initialOneStaffScale = oneStaffScaleSeekBar.getProgress();
		initialScoreViewScale = scoreViewScaleSeekBar.getProgress();
		
		// Listeners are attached only after every widget holds its initial value, so the
		// setChecked and setProgress calls above fire no callbacks and write nothing to the
		// editor.
		SettingsClickListener clickListener = new SettingsClickListener(this);
		SettingsCheckListener checkListener = new SettingsCheckListener(this,editor);
		ScaleSeekListener seekListener = new ScaleSeekListener(this,editor);
		
		tutorialCheckBox.setOnCheckedChangeListener(checkListener);
		barNumbersCheckBox.setOnCheckedChangeListener(checkListener);
		highlightCheckBox.setOnCheckedChangeListener(checkListener);
		touchLineCheckBox.setOnCheckedChangeListener(checkListener);
		autoScrollCheckBox.setOnCheckedChangeListener(checkListener);
		promptToneCheckBox.setOnCheckedChangeListener(checkListener);
		aboutButton.setOnClickListener(clickListener);
		scoreViewScaleSeekBar.setOnSeekBarChangeListener(seekListener);
		oneStaffScaleSeekBar.setOnSeekBarChangeListener(seekListener);
	}
		
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		
		switch(id){
		// Id 5 is the dialog onKeyDown shows while settings are applied. It is not cancelable, so
		// the user cannot dismiss it while the thread runs. Any other id returns null.
		case 5:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.apply_settings));
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		
		return dialog;
	}
	
	/**
	 * Walks the tree depth-first: each view's background drawable loses its callback and is
	 * cleared, then a group's children are handled before the group removes them all. A null root
	 * does nothing.
	 */
	private void recycleViews(View root) {
		if (root != null && root.getBackground() != null) {
			root.getBackground().setCallback(null);
			root.setBackgroundDrawable(null);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				recycleViews(((ViewGroup) root).getChildAt(i));
			}
			((ViewGroup) root).removeAllViews();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Only the seek bars are compared, so a change to the checkboxes alone lets back
	    	// finish the activity normally.
	    	if(initialOneStaffScale!=oneStaffScaleSeekBar.getProgress() || 
	    			initialScoreViewScale!=scoreViewScaleSeekBar.getProgress()){
	    	showDialog(5);
	    	Thread thread = new ApplySettingsThread(this);
	    	thread.start();
	    	// Returning true consumes the key, so the activity is not closed here while the dialog
	    	// and thread run.
	    	return true;
	    	} 
	    	else return super.onKeyDown(keyCode, event);
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		recycleViews(findViewById(R.id.settings_root));
		super.onDestroy();
	}
}
