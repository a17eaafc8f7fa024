/*
 * Switches the editor between four tab panels, each tied to one scoreHandler flag: the page tab to
 * noteMode, the note tab to toolMode, the track tab to decorationMode and the staff tab to
 * dynamicsMode. A press on a known tab first calls hideScrollViewsExcept with that tab's panel. If
 * the tab's flag is already set, the press only toggles the panel. Otherwise it shows the panel,
 * sets that flag and clears the other three, marks that tab enabled and the rest disabled, then
 * updateInputMode runs with the new flags.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Handles presses on the tab buttons: selects the pressed tab and shows its
 * panel, or toggles the panel's visibility when the tab is already selected.
 */
final class TabClickListener implements View.OnClickListener {
	/**
	 * Source of every view and of scoreHandler; the listener keeps no state of its own.
	 */
	private EditActivity activity;

	TabClickListener(EditActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any press leaves bar mode first, even for an unknown id, so updateInputMode can run twice.
	 */
	@Override
	public final void onClick(View v) {
		if (this.activity.scoreHandler.deleteMode == 1) {
			this.activity.scoreHandler.deleteMode = 0;
			this.activity.modeButton.setBackgroundResource(R.drawable.evbar_disabled);
			this.activity.scoreHandler.updateInputMode();
		}
		switch (v.getId()) {
			case R.id.pagebar_title: {
				// Called on both paths, the toggle and the switch, with the pressed tab's own
				// panel.
				this.activity.hideScrollViewsExcept(this.activity.pageScroll);
				if (this.activity.scoreHandler.noteMode) {
					// Pressing the open tab toggles its panel between visible
					// and invisible, and a GONE panel is left unchanged.
					if (this.activity.pageScroll.getVisibility() == View.INVISIBLE) {
						this.activity.pageScroll.setVisibility(View.VISIBLE);
					} else if (this.activity.pageScroll.getVisibility() == View.VISIBLE) {
						this.activity.pageScroll.setVisibility(View.INVISIBLE);
					}
				} else {
					// After this branch exactly one of the four flags is true, which is what sends
					// a second press on the same tab down the toggle path above.
					this.activity.pageScroll.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.noteMode = true;
					this.activity.pageTab.setBackgroundResource(R.drawable.evbar_enabled);
					// Every tab gets alpha 255 whether enabled or not, so only the background
					// resource tells them apart.
					this.activity.pageTab.setAlpha(255);
					this.activity.scoreHandler.toolMode = false;
					this.activity.noteTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.noteTab.setAlpha(255);
					this.activity.scoreHandler.decorationMode = false;
					this.activity.trackTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.trackTab.setAlpha(255);
					this.activity.scoreHandler.dynamicsMode = false;
					this.activity.staffTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.staffTab.setAlpha(255);
				}
				break;
			}
			case R.id.notebar_title: {
				this.activity.hideScrollViewsExcept(this.activity.noteScroll);
				if (this.activity.scoreHandler.toolMode) {
					if (this.activity.noteScroll.getVisibility() == View.INVISIBLE) {
						this.activity.noteScroll.setVisibility(View.VISIBLE);
					} else if (this.activity.noteScroll.getVisibility() == View.VISIBLE) {
						this.activity.noteScroll.setVisibility(View.INVISIBLE);
					}
				} else {
					// Each switch branch clears the same three other flags. A new tab needs its
					// own case here and a line clearing its flag in every other case.
					this.activity.noteScroll.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.toolMode = true;
					this.activity.noteTab.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.noteTab.setAlpha(255);
					this.activity.scoreHandler.decorationMode = false;
					this.activity.trackTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.trackTab.setAlpha(255);
					this.activity.scoreHandler.dynamicsMode = false;
					this.activity.staffTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.staffTab.setAlpha(255);
					this.activity.scoreHandler.noteMode = false;
					this.activity.pageTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.pageTab.setAlpha(255);
				}
				break;
			}
			case R.id.trackbar_title: {
				this.activity.hideScrollViewsExcept(this.activity.trackScroll);
				if (this.activity.scoreHandler.decorationMode) {
					if (this.activity.trackScroll.getVisibility() == View.INVISIBLE) {
						this.activity.trackScroll.setVisibility(View.VISIBLE);
					} else if (this.activity.trackScroll.getVisibility() == View.VISIBLE) {
						this.activity.trackScroll.setVisibility(View.INVISIBLE);
					}
				} else {
					this.activity.trackScroll.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.decorationMode = true;
					this.activity.trackTab.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.trackTab.setAlpha(255);
					this.activity.scoreHandler.toolMode = false;
					this.activity.noteTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.noteTab.setAlpha(255);
					this.activity.scoreHandler.dynamicsMode = false;
					this.activity.staffTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.staffTab.setAlpha(255);
					this.activity.scoreHandler.noteMode = false;
					this.activity.pageTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.pageTab.setAlpha(255);
				}
				break;
			}
			case R.id.staffbar_title: {
				this.activity.hideScrollViewsExcept(this.activity.staffScroll);
				if (this.activity.scoreHandler.dynamicsMode) {
					if (this.activity.staffScroll.getVisibility() == View.INVISIBLE) {
						this.activity.staffScroll.setVisibility(View.VISIBLE);
					} else if (this.activity.staffScroll.getVisibility() == View.VISIBLE) {
						this.activity.staffScroll.setVisibility(View.INVISIBLE);
					}
				} else {
					this.activity.staffScroll.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.dynamicsMode = true;
					this.activity.staffTab.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.staffTab.setAlpha(255);
					this.activity.scoreHandler.toolMode = false;
					this.activity.noteTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.noteTab.setAlpha(255);
					this.activity.scoreHandler.decorationMode = false;
					this.activity.trackTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.trackTab.setAlpha(255);
					this.activity.scoreHandler.noteMode = false;
					this.activity.pageTab.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.pageTab.setAlpha(255);
				}
				break;
			}
			// An unknown id changes no tab, flag or panel, yet the call below still runs.
			default:
				break;
		}
		// Runs last so it sees the flags as this press left them.
		this.activity.scoreHandler.updateInputMode();
	}
}
