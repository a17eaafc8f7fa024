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
	ScoreLoader(EditActivity c) {
		self = c;
	}
	private EditActivity self;
	
	public final void run() {
      	// A VIEW intent always reloads note resources. A self-launch (null action) loads them only
      	// when images is still null.
      	if (self.getIntent().getAction() != null &&
    			self.getIntent().getAction().equals(Intent.ACTION_VIEW)) {
      		// If opened by a VIEW intent, load resources
      		NoteResources.prepare(self);
        	NoteResources.load(self);
      	} else if (self.getIntent().getAction() == null &&
      			NoteResources.images == null) {
      		// If the activity is launched by itself, load resources when first start only
      		NoteResources.prepare(self);
        	NoteResources.load(self);
      	}
		
		Intent midiData = self.getIntent();
		String midiPath;
		boolean midiInProvider;
		// A null action means a launch from OpenActivity with an "Xmlpath" extra. Otherwise the
		// data URI is used.
		if (midiData.getAction() == null) {
			// Launched from the file list
			midiPath = midiData.getStringExtra("Xmlpath");
			midiInProvider = false;
		} else {
			// Launched by opening a file from another app
			Uri data = midiData.getData();
			// Content URIs are passed whole with midiInProvider=true. Other schemes pass only the
			// path.
			if (data.getScheme().equals("content")) {
				midiPath = data.toString();
				midiInProvider = true;
			} else {
				midiPath = data.getPath();
				midiInProvider = false;
			}
		}

		MusicXmlReader reader = new MusicXmlReader(
				midiPath, self.scoreHandler, midiInProvider);
		    
		int parseresult;
		try {
			parseresult = reader.parse2();
		} catch (SAXException e) {
			// A file that is not well-formed XML fails the load as an unreadable one does.
			e.printStackTrace();
			reader.errorMessage = self.getResources().getString(R.string.readfailed);
			parseresult = MusicXmlReader.RDSTATUS_SCOREEXCEPTION;
		}
		
		// Result 1 means the score loaded and 3 that it loaded with warnings. Any other result is
		// a failure, handled in the else branch.
		if (parseresult == MusicXmlReader.RDSTATUS_SUCCESS || parseresult == MusicXmlReader.RDSTATUS_WARNINGS) {
			ArrayList beamgroup = new ArrayList();
			int barLen;
			try {
				barLen = self.scoreHandler.columns.size();
			} catch (NullPointerException npe) {
				throw new NullPointerException(String.valueOf(parseresult));
			}
			boolean incorrectBeam = false;
			ScoreSymbol previousSymbol = null;
			// Beam groups to delete
			HashSet remBeamSet = new HashSet();
			for (int i = 0; i < barLen; i ++) {
				StaffRow currentRow = (StaffRow) self.scoreHandler.columns.get(i);
				currentRow.rowIndex = i;
				// Beam mode 3 is kept only on the last row and reset to 0 everywhere else.
				if (currentRow.beamMode == 3 &&
						currentRow.rowIndex != barLen - 1) {
					currentRow.beamMode = 0;
				}
				for (LinkedList noteList : currentRow.noteLists) {
					BeamRenderer previousNotation = null;
					for (Object n : noteList) {
						ScoreSymbol currentSymbol = (ScoreSymbol) n;
						currentSymbol.onRemoved();
						EditActivity.refreshSymbol(self, currentSymbol);
						
						// A positive stem closes the open group and starts a new one. A zero stem
						// closes it and clears the tie. A negative stem joins the open group.
						if (currentSymbol.getStem() > 0) {
							self.scoreHandler.finishGroup(beamgroup);
							beamgroup.add(currentSymbol);
						} else if (currentSymbol.getStem() == 0) {
							self.scoreHandler.finishGroup(beamgroup);
							currentSymbol.setTie((byte) 0);
						} else {
							beamgroup.add(currentSymbol);
						}
						// Consecutive symbols that share one notation count it only once per bar:
						// flagCount 3 goes to accidentalCount, 5 to articulationCount.
						if (currentSymbol.getNotations() != null && currentSymbol.getNotations() != previousNotation) {
							if (currentSymbol.getNotations().flagCount == 3) {
								self.scoreHandler.accidentalCount[currentSymbol.bar] ++;
							}
							else if (currentSymbol.getNotations().flagCount == 5) {
								self.scoreHandler.articulationCount[currentSymbol.bar] ++;
							}
							previousNotation = currentSymbol.getNotations();
						}
						// Mark groups whose notes differ in length or are tuplets for removal
						if (currentSymbol.getBeamLevel() == 1) {
							previousSymbol = currentSymbol;
						} else if (currentSymbol.getBeamLevel() == 2) {
							if (currentSymbol.duration != previousSymbol.duration || currentSymbol.getMarking() > 0 || previousSymbol.getMarking() > 0) {
								remBeamSet.add(currentSymbol.getNotations());
							}
							previousSymbol = currentSymbol;
						} else if (currentSymbol.getBeamLevel() == 3) {
							if (currentSymbol.duration != previousSymbol.duration || currentSymbol.getMarking() > 0 || previousSymbol.getMarking() > 0) {
								remBeamSet.add(currentSymbol.getNotations());
							}
							previousSymbol = null;
						}
					}
					for (Object note : noteList) {
						int temp = EditActivity.checkTies(self, (ScoreSymbol) note);
						// Any symbol that validates to 3 raises the overall result to "warnings".
						if (temp == 3) {
							parseresult = temp;
						}
					}
					self.scoreHandler.finishGroup(beamgroup);
					// Removing a dropped group undoes its per-bar count, using the bar of its
					// first note.
					for (Object spr : remBeamSet) {
						BeamRenderer spn = (BeamRenderer) spr;
						noteList.removeAll(spn.notes);
						if (spn.flagCount == 3) {
							self.scoreHandler.accidentalCount[((ScoreSymbol) spn.notes.get(0)).bar] --;
						} else if (spn.flagCount == 5) {
							self.scoreHandler.articulationCount[((ScoreSymbol) spn.notes.get(0)).bar] --;
						}
						incorrectBeam = true;
					}
					remBeamSet.clear();
				}
				// Layout and recalculation must come before ties update their positions, since
				// ties read the new note positions.
				currentRow.layout(true);
				currentRow.recalculate(true);
				for (LinkedList<ComposerNote> noteList : currentRow.tieLists) {
					for (ComposerNote h : noteList) {
						h.setType(h.type);
						h.updatePosition();
						h.updateOffsetY();
					}
				}
			}
			if (incorrectBeam) {
				MusicXmlReader.warnings.add(self.getResources().getString(R.string.brokenbeam));
				parseresult = 3;
			}
			for (LinkedList<SlurRenderer> slurList : self.scoreHandler.noteSlots) {
				for (SlurRenderer slur : slurList) {
					slur.computePositions();
					slur.computeLayout();
				}
			}
			self.scoreHandler.markBeamGroups();
		} else {
			// A list launch returns result 2 to OpenActivity and finishes. An external launch
			// reports the error through handler message 8.
			if (midiData.getAction() == null) {
				Intent intent=new Intent();    
				intent.putExtra("exceptionString", reader.errorMessage);        
				self.setResult(2, intent); 
				self.finish(); 
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("text", reader.errorMessage);
				Message msg = new Message();
				msg.what = 8;
				msg.setData(bundle);
				self.handler.sendMessage(msg);
			}
			return;
		}
		
		// Dialog 5 is removed and message 1 sent before any warning dialog (message 5) is queued.
		self.removeDialog(5);
		self.handler.sendEmptyMessage(1);
		if (parseresult == 3) {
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
    		self.handler.sendMessage(message);
		}
	}
}
