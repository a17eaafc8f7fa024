/*
 * Completion callback: when the media player finishes, it clears scoreHandler.playing, stops the
 * player and invalidates the score view for a redraw.
 */
package com.fensanex.musiccomposerpro;

import android.media.MediaPlayer;

final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
	
	private EditHandler owner;

	PlaybackCompletionListener2(EditHandler owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		owner.activity.scoreHandler.playing = false;
		owner.activity.player.stop();
		owner.activity.scoreView.invalidate();
	}
}
