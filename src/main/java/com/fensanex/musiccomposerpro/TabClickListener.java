package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Handles presses on the tab buttons: selects the pressed tab and shows its
 * panel, or toggles the panel's visibility when the tab is already selected.
 */
final class TabClickListener implements View.OnClickListener {
	private EditActivity activity;

	TabClickListener(EditActivity activity) {
		this.activity = activity;
	}

	/**
	 * Any press leaves bar mode first, even for an unknown id, so refresh can run twice.
	 */
	@Override
	public final void onClick(View row) {
		if (this.activity.scoreHandler.barMode == 1) {
			this.activity.scoreHandler.barMode = 0;
			this.activity.barButton.setBackgroundResource(R.drawable.evbar_disabled);
			this.activity.scoreHandler.refresh();
		}
		switch (row.getId()) {
			case R.id.createTab: {
				this.activity.selectPanel(this.activity.createPanel);
				if (this.activity.scoreHandler.createTabOpen) {
					// 4 is View.INVISIBLE. Pressing the open tab toggles its panel between visible
					// and invisible, and a GONE panel is left unchanged.
					if (this.activity.createPanel.getVisibility() == 4) {
						this.activity.createPanel.setVisibility(View.VISIBLE);
					} else if (this.activity.createPanel.getVisibility() == View.VISIBLE) {
						this.activity.createPanel.setVisibility(4);
					}
				} else {
					// First press on this tab shows its panel, makes it the only open tab and
					// shows the other three buttons disabled. All four cases must clear the other
					// flags alike, or two tabs could count as open.
					this.activity.createPanel.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.createTabOpen = true;
					this.activity.createTabButton.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.createTabButton.setAlpha(255);
					this.activity.scoreHandler.editTabOpen = false;
					this.activity.editTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.editTabButton.setAlpha(255);
					this.activity.scoreHandler.musicTabOpen = false;
					this.activity.musicTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.musicTabButton.setAlpha(255);
					this.activity.scoreHandler.toolTabOpen = false;
					this.activity.toolTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.toolTabButton.setAlpha(255);
				}
				break;
			}
			case R.id.editTab: {
				this.activity.selectPanel(this.activity.editPanel);
				if (this.activity.scoreHandler.editTabOpen) {
					if (this.activity.editPanel.getVisibility() == 4) {
						this.activity.editPanel.setVisibility(View.VISIBLE);
					} else if (this.activity.editPanel.getVisibility() == View.VISIBLE) {
						this.activity.editPanel.setVisibility(4);
					}
				} else {
					this.activity.editPanel.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.editTabOpen = true;
					this.activity.editTabButton.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.editTabButton.setAlpha(255);
					this.activity.scoreHandler.musicTabOpen = false;
					this.activity.musicTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.musicTabButton.setAlpha(255);
					this.activity.scoreHandler.toolTabOpen = false;
					this.activity.toolTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.toolTabButton.setAlpha(255);
					this.activity.scoreHandler.createTabOpen = false;
					this.activity.createTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.createTabButton.setAlpha(255);
				}
				break;
			}
			case R.id.musicTab: {
				this.activity.selectPanel(this.activity.musicPanel);
				if (this.activity.scoreHandler.musicTabOpen) {
					if (this.activity.musicPanel.getVisibility() == 4) {
						this.activity.musicPanel.setVisibility(View.VISIBLE);
					} else if (this.activity.musicPanel.getVisibility() == View.VISIBLE) {
						this.activity.musicPanel.setVisibility(4);
					}
				} else {
					this.activity.musicPanel.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.musicTabOpen = true;
					this.activity.musicTabButton.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.musicTabButton.setAlpha(255);
					this.activity.scoreHandler.editTabOpen = false;
					this.activity.editTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.editTabButton.setAlpha(255);
					this.activity.scoreHandler.toolTabOpen = false;
					this.activity.toolTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.toolTabButton.setAlpha(255);
					this.activity.scoreHandler.createTabOpen = false;
					this.activity.createTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.createTabButton.setAlpha(255);
				}
				break;
			}
			case R.id.toolTab: {
				this.activity.selectPanel(this.activity.toolPanel);
				if (this.activity.scoreHandler.toolTabOpen) {
					if (this.activity.toolPanel.getVisibility() == 4) {
						this.activity.toolPanel.setVisibility(View.VISIBLE);
					} else if (this.activity.toolPanel.getVisibility() == View.VISIBLE) {
						this.activity.toolPanel.setVisibility(4);
					}
				} else {
					this.activity.toolPanel.setVisibility(View.VISIBLE);
					this.activity.scoreHandler.toolTabOpen = true;
					this.activity.toolTabButton.setBackgroundResource(R.drawable.evbar_enabled);
					this.activity.toolTabButton.setAlpha(255);
					this.activity.scoreHandler.editTabOpen = false;
					this.activity.editTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.editTabButton.setAlpha(255);
					this.activity.scoreHandler.musicTabOpen = false;
					this.activity.musicTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.musicTabButton.setAlpha(255);
					this.activity.scoreHandler.createTabOpen = false;
					this.activity.createTabButton.setBackgroundResource(R.drawable.evbar_disabled);
					this.activity.createTabButton.setAlpha(255);
				}
				break;
			}
			default:
				break;
		}
		this.activity.scoreHandler.refresh();
	}
}
