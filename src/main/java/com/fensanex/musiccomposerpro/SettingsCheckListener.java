/*
 * Saves each settings checkbox to preferences, keyed by view id, and copies five of them into
 * static NoteResources fields once the write succeeds; unlisted ids are ignored.
 */
package com.fensanex.musiccomposerpro;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
	private final SharedPreferences.Editor editor;

	SettingsCheckListener(SettingsActivity settings, SharedPreferences.Editor editor){
		this.editor = editor;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			switch(buttonView.getId()){
			case R.id.tutorial : {
				// The tutorial box writes the same value to both first-time flags and has no
				// in-memory field to update.
				if(editor
				.putBoolean("firsttime_editview", isChecked)
				.putBoolean("firsttime_scoreview", isChecked)
				.commit()){
				}
				break;
			}
			case R.id.checkbox_note_c : {
				// In this case and those below, the static field changes only when commit returns
				// true, so a failed write keeps its previous value.
				if(editor
				.putBoolean("displaymeasurenumber", isChecked)
				.commit()){
					NoteResources.showBarNumbers = isChecked;
				}
				break;
			}
			case R.id.checkbox_note_d : {
				if(editor
				.putBoolean("highligntnewstuff", isChecked)
				.commit()){
					NoteResources.highlightNewStuff = isChecked;
				}
				break;
			}
			case R.id.checkbox_note_e : {
				if(editor
				.putBoolean("drawtouchline", isChecked)
				.commit()){
					NoteResources.drawTouchLine = isChecked;
				}
				break;
			}
			case R.id.checkbox_note_f : {
				if(editor
				.putBoolean("automaticallyscrollwhenaddnote", isChecked)
				.commit()){
					NoteResources.autoScrollWhenAddNote = isChecked;
				}
				break;
			}
			case R.id.checkbox_note_g :{
				if(editor
				.putBoolean("prompttonewhenaddnote", isChecked)
				.commit()){
					NoteResources.promptToneWhenAddNote = isChecked;
				}
				break;
			}
			}
	}
}
