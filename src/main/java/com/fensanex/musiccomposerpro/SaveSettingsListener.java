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
		activity.score.title=activity.titleField.getText().toString();
		activity.score.subtitle=activity.subtitleField.getText().toString();
		activity.score.composer=activity.composerField.getText().toString();
		activity.score.lyricist=activity.lyricistField.getText().toString();
		activity.score.copyright=activity.copyrightField.getText().toString();
		activity.score.notes=activity.notesField.getText().toString();
		// The slider starts at 60, so progress 0 gives tempo 60 and progress 60 gives 120.
		activity.score.tempo=activity.tempoBar.getProgress()+60;
		activity.score.headerViews.tempoButton.setBackgroundResource(R.drawable.btn_gray);
		// Flags the score as modified and redraws with the new header values.
		EditActivity.modified=true;
		activity.scoreView.invalidate();
	}
}
