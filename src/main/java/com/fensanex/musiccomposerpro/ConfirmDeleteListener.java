package com.fensanex.musiccomposerpro;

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
	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		if(file.canRead() && file.delete())
		{
			SharedPreferences localSharedPreferences1 = parent.adapter.activity.getSharedPreferences("xmlFiles", 0);
			SharedPreferences localSharedPreferences2 = parent.adapter.activity.getSharedPreferences("xmlFilesTime", 0);
			SharedPreferences localSharedPreferences3 = parent.adapter.activity.getSharedPreferences("xmlFilesIsMute", 0);
			SharedPreferences.Editor localEditor1 = localSharedPreferences1.edit();
			localEditor1.remove(file.getName());
			localEditor1.commit();
			SharedPreferences.Editor localEditor2 = localSharedPreferences2.edit();
			localEditor2.remove(file.getName());
			localEditor2.commit();
			SharedPreferences.Editor localEditor3 = localSharedPreferences3.edit();
			localEditor3.remove(file.getName());
			localEditor3.commit();
			OpenActivity openActivity = parent.adapter.activity;
			String folderPath = parent.adapter.activity.filesDir;
			openActivity.loadFileList();
		}

		else
		{
			// The file and its entries stay untouched.
			Toast localToast = Toast.makeText(parent.adapter.activity, parent.adapter.activity.getResources().getString(R.string.permission_denied_toast), 1);
			localToast.show();
		}
	}
}
