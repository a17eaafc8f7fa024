/*
 * Shows a Yes/No confirmation when a row's delete icon is tapped. "Yes" passes this row's file to
 * ConfirmDeleteListener, and "No" goes to NoOpDialogClickListener.
 */
package com.fensanex.musiccomposerpro;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;

final class DeleteClickListener implements View.OnClickListener
{
	/**
	 * Package-private so that ConfirmDeleteListener can reach the activity through
	 * parent.adapter.activity.
	 */
	FileListAdapter adapter;
	private final File file;

	DeleteClickListener(FileListAdapter adapter, File file)
	{
		this.adapter = adapter;
		this.file = file;
	}

	public final void onClick(View v)
	{
		new AlertDialog.Builder(adapter.activity).setMessage(R.string.delete_music_file_dialog_message).setPositiveButton("Yes", new ConfirmDeleteListener(this, file)).setNegativeButton("No", new NoOpDialogClickListener(this)).show();
	}
}
