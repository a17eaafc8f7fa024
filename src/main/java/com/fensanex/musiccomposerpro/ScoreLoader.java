package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import org.xml.sax.SAXException;

final class ScoreLoader extends Thread {
	ScoreLoader(EditActivity activity) {
		this.activity = activity;
	}
	private EditActivity activity;
	
	public final void run() {
      	// A VIEW intent always reloads note resources. A self-launch (null action) loads them only
      	// when images is still null.
      	if (activity.getIntent().getAction() != null &&
    			activity.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
      		// If opened by a VIEW intent, load resources
      		NoteResources.prepare(activity);
        	NoteResources.load(activity);
      	} else if (activity.getIntent().getAction() == null &&
      			NoteResources.images == null) {
      		// If the activity is launched by itself, load resources when first start only
      		NoteResources.prepare(activity);
        	NoteResources.load(activity);
      	}
		
		Intent launchIntent = activity.getIntent();
		String xmlPath;
		boolean isUri;
		// A null action means a launch from OpenActivity with an "Xmlpath" extra. Otherwise the
		// data URI is used.
		if (launchIntent.getAction() == null) {
			// Launched from the file list
			xmlPath = launchIntent.getStringExtra("Xmlpath");
			isUri = false;
		} else {
			// Launched by opening a file from another app
			Uri data = launchIntent.getData();
			// Content URIs are passed whole with isUri=true. Other schemes pass only the
			// path.
			if (data.getScheme().equals("content")) {
				xmlPath = data.toString();
				isUri = true;
			} else {
				xmlPath = data.getPath();
				isUri = false;
			}
		}

		MusicXmlReader reader = new MusicXmlReader(
				xmlPath, activity.scoreHandler, isUri);
		    
		int parseresult;
		try {
			parseresult = reader.parse();
		} catch (SAXException e) {
			// A file that is not well-formed XML fails the load as an unreadable one does.
			e.printStackTrace();
			reader.errorMessage = activity.getResources().getString(R.string.readfailed);
			parseresult = MusicXmlReader.RDSTATUS_SCOREEXCEPTION;
		}
		
		// Result 1 means the score loaded and 3 that it loaded with warnings. Any other result is
		// a failure, handled in the else branch.
		if (parseresult == MusicXmlReader.RDSTATUS_SUCCESS || parseresult == MusicXmlReader.RDSTATUS_WARNINGS) {
			ArrayList beamgroup = new ArrayList();
			int barLen;
			try {
				barLen = activity.scoreHandler.columns.size();
			} catch (NullPointerException npe) {
				throw new NullPointerException(String.valueOf(parseresult));
			}
			boolean incorrectBeam = false;
			ScoreSymbol previousSymbol = null;
			// Beam groups to delete
			HashSet remBeamSet = new HashSet();
			for (int i = 0; i < barLen; i ++) {
				StaffRow currentRow = activity.scoreHandler.columns.get(i);
				currentRow.rowIndex = i;
				// Barline type 3 is kept only on the last row and reset to 0 everywhere else.
				if (currentRow.barlineType == 3 &&
						currentRow.rowIndex != barLen - 1) {
					currentRow.barlineType = 0;
				}
				for (LinkedList noteList : currentRow.noteLists) {
					BeamRenderer previousNotation = null;
					for (Object n : noteList) {
						ScoreSymbol currentSymbol = (ScoreSymbol) n;
						currentSymbol.positionFromPitch();
						EditActivity.refreshSymbol(activity, currentSymbol);
						
						// A positive chord state closes the open group and starts a new one. A zero one
						// closes it and resets the stem direction. A negative one joins the open group.
						if (currentSymbol.getChordState() > 0) {
							activity.scoreHandler.finishGroup(beamgroup);
							beamgroup.add(currentSymbol);
						} else if (currentSymbol.getChordState() == 0) {
							activity.scoreHandler.finishGroup(beamgroup);
							currentSymbol.updateStemDirection((byte) 0);
						} else {
							beamgroup.add(currentSymbol);
						}
						// Consecutive symbols that share one tuplet count it only once per voice:
						// actualNotes 3 goes to tripletCounts, 5 to quintupletCounts.
						if (currentSymbol.getTuplet() != null && currentSymbol.getTuplet() != previousNotation) {
							if (currentSymbol.getTuplet().actualNotes == 3) {
								activity.scoreHandler.tripletCounts[currentSymbol.voice] ++;
							}
							else if (currentSymbol.getTuplet().actualNotes == 5) {
								activity.scoreHandler.quintupletCounts[currentSymbol.voice] ++;
							}
							previousNotation = currentSymbol.getTuplet();
						}
						// Mark groups whose notes differ in length or are tuplets for removal
						if (currentSymbol.getTupletRole() == 1) {
							previousSymbol = currentSymbol;
						} else if (currentSymbol.getTupletRole() == 2) {
							if (currentSymbol.duration != previousSymbol.duration || currentSymbol.getDotCount() > 0 || previousSymbol.getDotCount() > 0) {
								remBeamSet.add(currentSymbol.getTuplet());
							}
							previousSymbol = currentSymbol;
						} else if (currentSymbol.getTupletRole() == 3) {
							if (currentSymbol.duration != previousSymbol.duration || currentSymbol.getDotCount() > 0 || previousSymbol.getDotCount() > 0) {
								remBeamSet.add(currentSymbol.getTuplet());
							}
							previousSymbol = null;
						}
					}
					for (Object note : noteList) {
						int checkResult = EditActivity.checkTies(activity, (ScoreSymbol) note);
						// Any symbol that validates to 3 raises the overall result to "warnings".
						if (checkResult == 3) {
							parseresult = checkResult;
						}
					}
					activity.scoreHandler.finishGroup(beamgroup);
					// Removing a dropped group undoes its per-voice count, using the voice of its
					// first note.
					for (Object item : remBeamSet) {
						BeamRenderer beamGroup = (BeamRenderer) item;
						noteList.removeAll(beamGroup.notes);
						if (beamGroup.actualNotes == 3) {
							activity.scoreHandler.tripletCounts[((ScoreSymbol) beamGroup.notes.get(0)).voice] --;
						} else if (beamGroup.actualNotes == 5) {
							activity.scoreHandler.quintupletCounts[((ScoreSymbol) beamGroup.notes.get(0)).voice] --;
						}
						incorrectBeam = true;
					}
					remBeamSet.clear();
				}
				// Layout and recalculation must come before dynamics marks update their positions, since
				// the marks read the new note positions.
				currentRow.layout(true);
				currentRow.recalculate(true);
				for (LinkedList<ComposerNote> noteList : currentRow.dynamicsLists) {
					for (ComposerNote marking : noteList) {
						marking.setType(marking.type);
						marking.updatePosition();
						marking.updateScoreX();
					}
				}
			}
			if (incorrectBeam) {
				MusicXmlReader.warnings.add(activity.getResources().getString(R.string.brokenbeam));
				parseresult = MusicXmlReader.RDSTATUS_WARNINGS;
			}
			for (LinkedList<SlurRenderer> slurList : activity.scoreHandler.wedgeLists) {
				for (SlurRenderer slur : slurList) {
					slur.computePositions();
					slur.computeLayout();
				}
			}
			activity.scoreHandler.markBracketGroups();
		} else {
			// A list launch returns result 2 to OpenActivity and finishes. An external launch
			// reports the error through handler message 8.
			if (launchIntent.getAction() == null) {
				Intent intent=new Intent();    
				intent.putExtra("exceptionString", reader.errorMessage);        
				activity.setResult(2, intent); 
				activity.finish(); 
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("text", reader.errorMessage);
				Message msg = new Message();
				msg.what = 8;
				msg.setData(bundle);
				activity.handler.sendMessage(msg);
			}
			return;
		}
		
		// Dialog 5 is removed and message 1 sent before any warning dialog (message 5) is queued.
		activity.removeDialog(5);
		activity.handler.sendEmptyMessage(1);
		if (parseresult == MusicXmlReader.RDSTATUS_WARNINGS) {
			String msg = "";
			// Every warning ends with a newline, including the last one.
			for (int i = 0; i < MusicXmlReader.warnings.size(); i ++) {
				msg += (String)MusicXmlReader.warnings.get(i) + "\n";
			}
    		Bundle bundle = new Bundle();
    		bundle.putString("text", msg);
    		Message message = new Message();
    		message.what = 5;
    		message.setData(bundle);
    		activity.handler.sendMessage(message);
		}
	}
}
