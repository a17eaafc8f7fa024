/*
 * Copies the song information and tempo from the dialog inputs into scoreHandler on any button
 * click, resets toolbar button 4's background, marks the score unsaved and redraws. Every text
 * field is overwritten, empty input included.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class SaveSettingsListener implements DialogInterface.OnClickListener {
	
	private EditActivity activity;

	SaveSettingsListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.scoreHandler.songTitle=activity.titleEdit.getText().toString();
		activity.scoreHandler.songSubtitle=activity.subtitleEdit.getText().toString();
		activity.scoreHandler.composerName=activity.composerEdit.getText().toString();
		activity.scoreHandler.lyricist=activity.lyricistEdit.getText().toString();
		activity.scoreHandler.copyright=activity.copyrightEdit.getText().toString();
		activity.scoreHandler.arranger=activity.arrangerEdit.getText().toString();
		// Progress is offset by 60, so a seek bar at 0 gives tempo 60 and one at 60 gives 120.
		activity.scoreHandler.tempo=activity.tempoSeekBar.getProgress()+60;
		activity.toolbarButton4.setBackgroundResource(R.drawable.btn_gray);
		EditActivity.unsaved=true;
		activity.scoreView.invalidate();
	}
}
