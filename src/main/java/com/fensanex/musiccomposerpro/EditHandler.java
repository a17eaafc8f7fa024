/*
 * Turns the integer codes that worker threads post into editor actions on the UI thread. Senders
 * put their strings into the message's Bundle under fixed keys, and this switch reads them back
 * under the same keys, so both sides must agree on the spelling. Codes outside 1 to 16 are
 * ignored. Case 16 builds a new ScoreTouchHandler from the creating intent's extras, then sets up
 * the screen as case 1 does. Cases 2 and 3 create the MediaPlayer whose completion listener and
 * cursor thread read activity back through this handler.
 */
package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs on the editor's UI thread what the loader, playback and export threads report. Messages 1
 * and 16 set the editor's screen up once a score is ready; 2 and 3 start the player; 4 starts a
 * playback thread; the others show dialogs and toasts or hand a written file on.
 */
final class EditHandler extends Handler {

	/** Read by the playback threads and listeners this handler starts. */
	EditActivity activity;

	EditHandler(EditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg) {
		Bundle data = msg.getData();
		switch (msg.what) {
		// Both this case and case 16 end by inflating the editor layout; initViews runs after
		// setContentView because it needs the views that layout creates.
		case 1: // The loader has read the score into scoreHandler
			activity.setContentView(R.layout.editor);
			activity.initViews();
			break;
		case 2: // PlayMusic.mid of one part is written
		case 3: // PlayMusic.mid of the whole score is written
			// Closes dialog 6, which case 9 also removes once a MIDI file is written.
			activity.removeDialog(6);
			activity.player = new MediaPlayer();
			try {
				// Part and whole-score playback read the same file in the app's files directory,
				// so the newest write is what plays.
				activity.player.setDataSource(activity.getFilesDir().getPath() + "/PlayMusic.mid");
				activity.player.setOnCompletionListener(new PlaybackCompletionListener2(this));
				activity.player.prepare();
				activity.player.start();
			} catch (IOException e) {
				e.printStackTrace();
				// On a failed read or prepare, the stack trace is printed and the handler returns
				// before playing is set, so no cursor thread starts.
				return;
			}
			// Set before the cursor thread starts, so the thread sees playback as running from its
			// first step.
			activity.scoreHandler.playing = true;
			new PlaybackCursorThread(activity).start();
			break;
		case 4: // Start playback: the whole score in score view, the edited part in part view
			// Mode 2 is also the mode that case 16 gives a newly built score.
			if (activity.scoreHandler.touchMode == 2) {
				new FullPlayThread(this).start();
			} else {
				new HalfPlayThread(this).start();
			}
			break;
		case 5: // Warnings of the loader
			activity.showDialog(3, data);
			break;
		case 6: // A MIDI writer or a save failed
			Toast.makeText(activity, data.getString("msg_toast"), Toast.LENGTH_LONG).show();
			break;
		case 7: // The save before leaving is written
			activity.finish();
			break;
		case 8: // A file handed over by another app could not be read
			activity.showDialog(1, data);
			break;
		case 9: // A MIDI file is written
			activity.removeDialog(6);
			break;
		case 10: // MusicXML to send
			sendFile(data.getString("email_xmlPath"), "text/xml");
			break;
		case 11: // MIDI to send
			sendFile(data.getString("email_midPath"), "audio/midi");
			break;
		case 12: // The ringtone file is written
			// Both bundle keys must be present: the File constructor throws NullPointerException
			// on a null child name.
			RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE,
					Uri.fromFile(new File(data.getString("ringtonesDir_Path"), data.getString("ringtoneFullName"))));
			break;
		case 13: // The alarm file is written
			RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM,
					Uri.fromFile(new File(data.getString("ringtonesDir_Path"), data.getString("alarmFullName"))));
			break;
		case 14: // A file is saved to external storage: say where
			Toast.makeText(activity, data.getString("save_path"), Toast.LENGTH_LONG).show();
			break;
		case 15: // Playing the part failed: the edit toolbar comes back
			activity.editToolbar.setVisibility(View.VISIBLE);
			activity.editToolbar.startAnimation(activity.showAnimation);
			activity.scoreView.invalidate();
			break;
		case 16: // Resources are ready: build the new score from what CreateActivity handed over
			Intent intent = activity.getIntent();
			activity.scoreHandler = new ScoreTouchHandler(activity);
			ScoreTouchHandler score = activity.scoreHandler;
			score.songTitle = textExtra(intent, "title");
			score.songSubtitle = textExtra(intent, "description");
			score.composerName = textExtra(intent, "composer");
			score.lyricist = textExtra(intent, "lyrics");
			score.arranger = textExtra(intent, "note");
			score.copyright = "";
			// Missing extras fall back to a tempo of 90 and a 4/4 time signature.
			score.tempo = intent.getIntExtra("tempo", 90);
			score.beats = intent.getByteExtra("beats", (byte) 4);
			score.beatUnit = intent.getByteExtra("beatType", (byte) 4);

			// Without an instrument list setupStaffArrays gives its default two staffs.
			ArrayList instruments = (ArrayList) intent.getSerializableExtra("instruments");
			// The returned staff count sizes every per-staff array that follows.
			int staffs = activity.setupStaffArrays(instruments == null ? new ArrayList() : instruments);
			score.staffKeys = new byte[staffs];
			// Every staff gets the same key signature from the single key extra, with 0 when it is
			// missing.
			for (int i = 0; i < staffs; i++) {
				score.staffKeys[i] = intent.getByteExtra("key", (byte) 0);
			}
			// Twice as many note lists as staffs, matching the staffIndex << 1 lookup that
			// DynamicsWriter uses.
			score.initLayout(staffs << 1, staffs);
			score.markBracketGroups();
			score.appendColumns();
			score.setTouchMode((byte) 2);
			// The flag is static: an earlier editor's changes must not count against the new score.
			EditActivity.unsaved = false;

			activity.setContentView(R.layout.editor);
			activity.initViews();
			break;
		}
	}

	/** Offer the file to the apps that send mail. */
	private void sendFile(String path, String type) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		// The receiving app gets a file Uri and not a content Uri, so it must be able to read the
		// path itself.
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		activity.startActivity(intent);
	}

	/** A text the intent carries, or "" when it carries none. */
	private static String textExtra(Intent intent, String name) {
		// getStringExtra returns null for an absent key; the score fields are always given a
		// string.
		String text = intent.getStringExtra(name);
		return text == null ? "" : text;
	}
}
