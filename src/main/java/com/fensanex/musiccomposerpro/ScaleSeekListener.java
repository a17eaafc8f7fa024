/*
 * Turns seek bar moves into two stored scale factors. Each value is written to preferences, and
 * the matching static field in ScoreTouchHandler is set only after the commit succeeds. The touch
 * start and stop callbacks do nothing.
 */
package com.fensanex.musiccomposerpro;

import android.content.SharedPreferences;
import android.widget.SeekBar;

final class ScaleSeekListener implements SeekBar.OnSeekBarChangeListener {
	
	private final SharedPreferences.Editor editor;
	
	ScaleSeekListener(SettingsActivity settings, SharedPreferences.Editor editor){
		this.editor = editor;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only these two seek bar ids are handled; any other id changes nothing.
		if(seekBar.getId() == R.id.seekbar_speed){
			// Progress 0 stores 30.0f, and each step lowers the value by ONE_STAFF_SCALE_STEP.
			final float val = 30.0f - ScoreTouchHandler.ONE_STAFF_SCALE_STEP * progress;
			// commit writes synchronously and returns false on failure, which leaves the static
			// value as it was.
			if(editor.putFloat("scaleonestaff", val).commit()){
				ScoreTouchHandler.scaleOneStaff = val;
			}
		}
		else if(seekBar.getId() == R.id.seekbar_volume){
			// Progress 0 stores 80.0f, and each step lowers the value by SCORE_VIEW_SCALE_STEP.
			final float val = 80.0f - ScoreTouchHandler.SCORE_VIEW_SCALE_STEP * progress;
			if(editor.putFloat("scalescoreview", val).commit()){
				ScoreTouchHandler.scaleScoreView = val;
			}
		}
	}
}
