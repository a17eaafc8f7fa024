/*
 * Lists saved scores and opens the chosen one in the editor. The list is rebuilt on create and on
 * each resume from two preference files: "xmlFiles" maps a file name to its title and
 * "xmlFilesTime" maps the same name to a time string. Three parallel lists hold the title, full
 * path and time at the same index. Tapping a readable entry starts EditActivity for a result. A
 * result code 2 carrying an exception string is shown in dialog 1.
 */
package com.fensanex.musiccomposerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenActivity extends ListActivity {

	/**
	 * Every listed file path is this directory plus "/" plus the preference key.
	 */
	String filesDir;
	List titles = null; // show file titles in list
	List filePaths = null; // parse these paths to edit
	List fileTimes = null; // show time information
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.openpage);
        filesDir = getFilesDir().getPath(); // load from the app's files directory
        loadFileList();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Reloading here lets the list show scores saved or renamed while the editor was open.
        loadFileList();
	}
	
    /**
     * Builds new lists on each call, so position i in titles, filePaths and fileTimes always
     * refers to the same key. The order is the key set's iteration order. A name with no entry in
     * "xmlFilesTime" gets a null time.
     */
    final void loadFileList() {
    	
    	titles = new ArrayList();
    	filePaths = new ArrayList();
    	fileTimes = new ArrayList();
    	SharedPreferences prefs = getSharedPreferences("xmlFiles", MODE_PRIVATE);
    	Map<String, ?> titlesMap = prefs.getAll();
    	Set<String> keys = titlesMap.keySet();
    	SharedPreferences timesPrefs = getSharedPreferences("xmlFilesTime", MODE_PRIVATE);
    	Map<String, ?> timesMap = timesPrefs.getAll();
    	
    	for (Iterator<String> it = keys.iterator(); it.hasNext();) {
    		String fileName = it.next();
    		// The casts expect String values; any other stored type throws ClassCastException
    		// here.
    		String title = (String) titlesMap.get(fileName);
    		String time = (String) timesMap.get(fileName);
    		titles.add(title);
    		filePaths.add(filesDir+"/"+fileName);
    		fileTimes.add(time);
        }
    	// A new adapter is set each time so the view follows the freshly built lists.
    	setListAdapter(new FileListAdapter(this));
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Get the xml file path to load music
		File file = new File((String)filePaths.get(position));
		// canRead is false both for a missing file and for one without read permission, so a key
		// whose file is gone shows the read-failed alert.
		if (file.canRead()) {
			// Launch the editor to show the music score
			Intent intent = new Intent(OpenActivity.this, EditActivity.class);
			// ScoreLoader reads "Xmlpath" when the intent has no action, as here, and treats it as
			// a plain path rather than a URI.
			intent.putExtra("createorload", false);
			intent.putExtra("Xmlpath", file.getPath());
			startActivityForResult(intent, 0);
		} else {
			new AlertDialog.Builder(OpenActivity.this)
			.setTitle("Message")
			.setMessage(R.string.readfailed)
			.setPositiveButton("OK", new NoOpClickListener(this))
			.show();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // ScoreLoader finishes with code 2 and "exceptionString" when loading a list-opened file
        // fails; the request code is not checked.
        if (resultCode == 2 && data.hasExtra("exceptionString")) {
    		Bundle bundle = new Bundle();
    		bundle.putString("text", data.getStringExtra("exceptionString"));
    		// Built again for each failure, so it shows this file's message.
    		removeDialog(1);
    		showDialog(1, bundle);
        }
    }
    
    /**
     * Only id 1 builds a dialog, and its text comes from args, so callers must pass a bundle with
     * "text"; the OK button has no listener and only dismisses.
     */
    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
    	Dialog result = null;
		switch (id) {
		case 1:
			result = new AlertDialog.Builder(this)
			.setMessage(args.getString("text"))
			.setTitle("NOTICE")
			.setPositiveButton("OK", null)
			.create();
			break;
		}
		return result;
	}
    
	/**
	 * Same traversal as the start screen's, but AdapterView children are left in place, since
	 * AdapterView does not support removeAllViews.
	 */
	private void releaseViews(View view) {
    	if (view != null && view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    		view.setBackgroundDrawable(null);
    	}
    	
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i ++) {
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}
	
    @Override
	protected void onDestroy() {
        releaseViews(findViewById(R.id.openactivity));
		super.onDestroy();
	}
}
