/*
 * Handles the "Yes" button of the delete confirmation that DeleteClickListener builds. It reaches
 * the OpenActivity through the listener's adapter, both to edit that activity's preferences and to
 * reload its file list. It also uses that activity as the context for the failure toast.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.File;

final class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
	private final File file;
	private DeleteClickListener parent;

	ConfirmDeleteListener(DeleteClickListener parent, File file)
	{
		this.parent = parent;
		this.file = file;
	}

	/**
	 * Deletes only readable files. Once the file is gone, removes the entries keyed by its name
	 * from all three preference files, committing each synchronously, then reloads the list.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		// The && short-circuits, so delete is not tried on an unreadable file. If the file is
		// unreadable or delete returns false, the permission-denied toast is shown and no
		// preference is touched.
		if(file.canRead() && file.delete())
		{
			SharedPreferences titles = parent.adapter.activity.getSharedPreferences("xmlFiles", Context.MODE_PRIVATE);
			SharedPreferences times = parent.adapter.activity.getSharedPreferences("xmlFilesTime", Context.MODE_PRIVATE);
			SharedPreferences mutes = parent.adapter.activity.getSharedPreferences("xmlFilesIsMute", Context.MODE_PRIVATE);
			SharedPreferences.Editor titlesEditor = titles.edit();
			titlesEditor.remove(file.getName());
			titlesEditor.commit();
			SharedPreferences.Editor timesEditor = times.edit();
			timesEditor.remove(file.getName());
			timesEditor.commit();
			SharedPreferences.Editor mutesEditor = mutes.edit();
			mutesEditor.remove(file.getName());
			mutesEditor.commit();
			// The list reload runs only after all three commits have returned.
			parent.adapter.activity.loadFileList();
		}

		else
		{
			Toast.makeText(parent.adapter.activity, parent.adapter.activity.getResources().getString(R.string.permission_denied_toast), Toast.LENGTH_LONG).show();
		}
	}
}
