package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Base of every symbol on a staff row. Getters return neutral values (0, -1, null, false) and
 * setters do nothing, so a subclass overrides only what applies to it.
 */
public abstract class ScoreSymbol implements Cloneable {
    Bitmap bitmapMain, bitmapAlt, bitmapExtra;
    float x, y, width, height;
    float start, duration, offsetX, offsetY;
    byte noteValue, flags, index, bar, beat;
    StaffRow score;

    ScoreSymbol(StaffRow score, byte noteValue, int index) {
	this.score = score;
	this.noteValue = noteValue;
	this.setPosition(index);
    }

    /**
     * The position defaults to the current note list (staffIndex).
     */
    ScoreSymbol(StaffRow score, byte noteValue) {
	this.score = score;
	this.noteValue = noteValue;
	this.setPosition(score.score.staffIndex);
    }

    /**
     * Splits the note-list index into bar (the voice) and beat (the list within the voice's pair)
     * by lists per voice. With rowCount 4 and voiceCount 2, index 3 gives bar 1, beat 1.
     * voiceCount must be nonzero and no larger than rowCount, or the divisor is 0 and this throws.
     */
    final void setPosition(int index) {
	this.index = (byte) index;
	this.beat = (byte) (index % (score.score.rowCount / score.score.voiceCount));
	this.bar = (byte) (index / (score.score.rowCount / score.score.voiceCount));
    }

    ScoreSymbol() {}

    void setX(float x) {}

    void setY(float y) {}

    void layout() {}

    void draw(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void draw(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff, int part) {}

    void drawSelected(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void setStem(byte stem) {}

    void setBeamSide(byte direction) {}

    void invertStem() {}

    byte getStem() {
	return 0;
    }

    void setTie(byte direction) {}

    byte getTie() {
	return 0;
    }

    byte getPitch() {
	return -1;
    }

    ArrayList getChords() {
	return null;
    }

    byte getStaffLine() {
	return -1;
    }

    void setFlipped(boolean flipped) {}

    void deselect() {}

    void showLyric() {}

    void hideLyric() {}

    byte[] getData() {
	return null;
    }

    boolean isFlipped() {
	return true;
    }

    void setTied(boolean tied) {}

    float getX() {
	return 0;
    }

    float getY() {
	return 0;
    }

    void setWidth(float width) {}

    void setTies(Slur[] slur) {}

    void setHasSeconds(boolean mirrored) {}

    byte getDots() {
	return 0;
    }

    boolean isDotted() {
	return false;
    }

    void setAccidental(byte accidental) {}

    byte getAccidental() {
	return 0;
    }

    byte getMarking() {
	return 0;
    }

    void setMarking(byte dots) {}

    void setStemDirection(byte value) {}

    void setDuration(float value) {}

    ScoreSymbol duplicate() {
	return null;
    }

    void link(ScoreSymbol head) {}

    Slur[] getTies() {
	return null;
    }

    boolean isAccidentalShown() {
	return false;
    }

    /**
     * Object.clone copies fields shallowly, so bitmaps and the staff row are shared with the copy.
     */
    @Override
    public Object clone() {
	ScoreSymbol symbol = null;
	try {
	    symbol = (ScoreSymbol) super.clone();
	} catch (CloneNotSupportedException e) {}
	return symbol;
    }

    void applyMarking(byte dots) {}

    void onAdded() {}

    void onRemoved() {}

    void setAccidentalShown(boolean shown) {}

    void setArticulation(byte articulation) {}

    byte getArticulation() {
	return 0;
    }

    void setSelected(boolean accented) {}

    boolean isSelected() {
	return false;
    }

    boolean isGrace() {
	return false;
    }

    void setGrace(boolean grace) {}

    /**
     * Codes 1–6 and 7–12 give the same lengths, halving from 4 down to 0.125; code 3 or 9 gives 1.
     * Any other code gives 0.
     */
    final float getDuration() {
	float duration = 0;
	switch (noteValue) {
	case 1:
	case 7:
	    duration = 4;
	    break;
	case 2:
	case 8:
	    duration = 2;
	    break;
	case 3:
	case 9:
	    duration = 1;
	    break;
	case 4:
	case 10:
	    duration = 0.5f;
	    break;
	case 5:
	case 11:
	    duration = 0.25f;
	    break;
	case 6:
	case 12:
	    duration = 0.125f;
	    break;
	}
	return duration;
    }

    byte getLyricIndex() {
	return 0;
    }

    void setLyricIndex(byte symbolType) {}

    NoteItem[] getBeams() {
	return null;
    }

    byte getFingering() {
	return 0;
    }

    void addBeam(byte mode, NoteItem attachment) {}

    BeamRenderer getNotations() {
	return null;
    }

    void clearNotations() {}

    void addNotation(byte level, BeamRenderer beam) {}

    boolean isBeamed() {
	return false;
    }

    byte getBeamLevel() {
	return 0;
    }

    void setBeamLevel(byte level) {}
}
