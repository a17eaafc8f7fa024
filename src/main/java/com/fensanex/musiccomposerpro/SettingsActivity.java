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

/**
 * Settings screen. Checkbox and slider listeners share one preferences editor. On back, if either
 * slider moved, the settings are applied on a background thread behind a non-cancelable progress
 * dialog.
 */
public class SettingsActivity extends Activity {
	private CheckBox tutorialCheckBox, checkBoxC, checkBoxD, checkBoxE, checkBoxF, checkBoxG;
	private Button confirmButton;
	private SeekBar volumeSeekBar,speedSeekBar;
	private int initialSpeed,initialVolume;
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
		checkBoxC = (CheckBox) findViewById(R.id.checkbox_note_c);
		checkBoxD = (CheckBox) findViewById(R.id.checkbox_note_d);
		checkBoxE = (CheckBox) findViewById(R.id.checkbox_note_e);
		checkBoxF = (CheckBox) findViewById(R.id.checkbox_note_f);
		checkBoxG = (CheckBox) findViewById(R.id.checkbox_note_g);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		speedSeekBar = (SeekBar) findViewById(R.id.seekbar_speed);
		volumeSeekBar = (SeekBar) findViewById(R.id.seekbar_volume);
		
		// Stays checked only while both first-time flags are still true; a missing flag counts as
		// true.
		tutorialCheckBox.setChecked(preferences.getBoolean("firsttime_editview", true) && 
				preferences.getBoolean("firsttime_scoreview", true));
		checkBoxC.setChecked(NoteResources.showBarNumbers);
		checkBoxD.setChecked(NoteResources.highlightNewStuff);
		checkBoxE.setChecked(NoteResources.drawTouchLine);
		checkBoxF.setChecked(NoteResources.autoScrollWhenAddNote);
		checkBoxG.setChecked(NoteResources.promptToneWhenAddNote);
		
		// This is the default value to check against to determine
		// whether the settings have changed.
		
		speedSeekBar.setProgress((int) ((30.0f-ScoreTouchHandler.densityX) / ScoreTouchHandler.FLING_FRICTION));
		// The slider positions are derived back from the current touch values, and the int cast
		// truncates toward zero.
		volumeSeekBar.setProgress((int) ((80.0f-ScoreTouchHandler.densityY) / ScoreTouchHandler.FLING_MIN_SPEED));
		
		// Read after setProgress so onKeyDown compares against what the sliders showed on entry.
		initialSpeed = speedSeekBar.getProgress();
		initialVolume = volumeSeekBar.getProgress();
		
		SettingsClickListener settingClickListener = new SettingsClickListener(this);
		SettingsCheckListener settingCheckListener = new SettingsCheckListener(this,editor);
		ScaleSeekListener scaleSeekListener = new ScaleSeekListener(this,editor);
		
		tutorialCheckBox.setOnCheckedChangeListener(settingCheckListener);
		checkBoxC.setOnCheckedChangeListener(settingCheckListener);
		checkBoxD.setOnCheckedChangeListener(settingCheckListener);
		checkBoxE.setOnCheckedChangeListener(settingCheckListener);
		checkBoxF.setOnCheckedChangeListener(settingCheckListener);
		checkBoxG.setOnCheckedChangeListener(settingCheckListener);
		confirmButton.setOnClickListener(settingClickListener);
		volumeSeekBar.setOnSeekBarChangeListener(scaleSeekListener);
		speedSeekBar.setOnSeekBarChangeListener(scaleSeekListener);
	}
		
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		
		switch(id){
		// Id 5 must match showDialog(5) in onKeyDown. It is non-cancelable so back cannot dismiss
		// it while the apply thread runs.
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
	 * Clears background drawable callbacks depth-first and empties every ViewGroup, so drawables
	 * no longer reference the view tree. Children are visited before removeAllViews, because
	 * removing first would leave nothing to visit. A null root is ignored.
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
	    // Back is consumed only when a slider changed. Returning true skips the default finish,
	    // leaving the apply thread to handle it.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(initialSpeed!=speedSeekBar.getProgress() || 
	    			initialVolume!=volumeSeekBar.getProgress()){
	    	showDialog(5);
	    	Thread thread = new ApplySettingsThread(this);
	    	thread.start();
	    	return true;
	    	} 
	    	else return super.onKeyDown(keyCode, event);
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy while the view tree is still attached.
		recycleViews(findViewById(R.id.settings_root));
		super.onDestroy();
	}
}
