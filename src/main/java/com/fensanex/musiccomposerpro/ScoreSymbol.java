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
     * The position defaults to the score's start position.
     */
    ScoreSymbol(StaffRow score, byte noteValue) {
	this.score = score;
	this.noteValue = noteValue;
	this.setPosition(score.score.startPosition);
    }

    /**
     * Splits the index into bar and beat by beats per measure. With 16 ticks per measure and 4 per
     * beat, index 9 gives bar 2, beat 1. ticksPerBeat must be nonzero and no larger than
     * ticksPerMeasure, or the divisor is 0 and this throws.
     */
    final void setPosition(int index) {
	this.index = (byte) index;
	this.beat = (byte) (index % (score.score.ticksPerMeasure / score.score.ticksPerBeat));
	this.bar = (byte) (index / (score.score.ticksPerMeasure / score.score.ticksPerBeat));
    }

    ScoreSymbol() {}

    void setX(float x) {}

    void setY(float y) {}

    void update() {}

    void draw(Canvas offScreenCanvas, float measureStart, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void drawPart(Canvas offScreenCanvas, float measureStart, Paint brush,
	    Paint brushBar, Paint brushStaff, int row) {}

    void drawSelected(Canvas offScreenCanvas, float measureStart, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void setStem(byte stem) {}

    void setBeam(byte stem) {}

    void invertStem() {}

    byte getStem() {
	return 0;
    }

    void setTie(byte tie) {}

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

    void setSelected(boolean selected) {}

    void deselect() {}

    void showLyric() {}

    void hideLyric() {}

    byte getData()[] {
	return null;
    }

    boolean isVisible() {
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

    void setSlurs(Slur[] slur) {}

    void setDotted(boolean dotted) {}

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

    byte getTuplet() {
	return 0;
    }

    void setTuplet(byte tuplet) {}

    void setNoteValue(byte value) {}

    void setDuration(float value) {}

    ScoreSymbol duplicate() {
	return null;
    }

    void link(ScoreSymbol graphic) {}

    Slur[] getSlurs() {
	return null;
    }

    boolean isSlurred() {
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

    void setVoice(byte voice) {}

    void onAdded() {}

    void onRemoved() {}

    void setInvisible(boolean invisible) {}

    void setArticulation(byte articulation) {}

    byte getArticulation() {
	return 0;
    }

    void setAccented(boolean accented) {}

    boolean hasLyric() {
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

    void setLyricIndex(byte index) {}

    NoteItem[] getBeams() {
	return null;
    }

    byte getFingering() {
	return 0;
    }

    void addBeam(byte stemLayer, NoteItem graphic) {}

    BeamRenderer getNotations() {
	return null;
    }

    void clearNotations() {}

    void addNotation(byte type, BeamRenderer graphic) {}

    boolean isBeamed() {
	return false;
    }

    byte getBeamLevel() {
	return 0;
    }

    void setBeamLevel(byte level) {}
}
