/*
 * Fills the editor's context menu with five items in group 0, ids 1 to 5: change instrument,
 * change part instrument, change part key, creation info and change title.
 */
package com.fensanex.musiccomposerpro;

import android.view.ContextMenu;
import android.view.View;

final class ContextMenuBuilder implements View.OnCreateContextMenuListener {

	private EditActivity editor;
	
	ContextMenuBuilder(EditActivity activity) {
		editor = activity;
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
        // Every item uses order 0, so the menu shows them in the order they are added here.
        menu.add(0, 0x1, 0, 
        		editor.getResources().getString(R.string.change_instrument));
        menu.add(0, 0x2, 0, 
        		editor.getResources().getString(R.string.change_part_instrument));
        menu.add(0, 0x3, 0, 
        		editor.getResources().getString(R.string.change_part_key));
        menu.add(0, 0x4, 0, 
        		editor.getResources().getString(R.string.creation_info));
        menu.add(0, 0x5, 0, 
        		editor.getResources().getString(R.string.change_title));
	}

}
