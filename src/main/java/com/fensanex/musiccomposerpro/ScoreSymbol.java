/*
 * Base class for symbols on a staff row, holding bitmaps, view and score coordinates, timing, note
 * value and voice placement, and linking each symbol to its StaffRow through measure. Both
 * position-taking constructors set measure first, then call setPosition, which reads the row's
 * score counts to derive voice and voiceLayer. Apart from setPosition, getDuration and clone, the
 * methods here are overridable hooks with empty bodies or fixed defaults.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public abstract class ScoreSymbol implements Cloneable {
    Bitmap bitmapMain, bitmapAlt, bitmapExtra;
    float x, y, scoreX, scoreY;
    float start, duration, offsetX, scoreOffsetX;
    byte noteValue, staffPosition, index, voice, voiceLayer;
    StaffRow measure;

    /**
     * measure must be assigned before setPosition runs, since setPosition reads measure.score.
     * Swapping these lines would throw a NullPointerException.
     */
    ScoreSymbol(StaffRow score, byte noteValue, int index) {
	this.measure = score;
	this.noteValue = noteValue;
	this.setPosition(index);
    }

    /**
     * The position defaults to the current note list (staffIndex).
     */
    ScoreSymbol(StaffRow score, byte noteValue) {
	this.measure = score;
	this.noteValue = noteValue;
	this.setPosition(score.score.staffIndex);
    }

    /**
     * Splits the note-list index into voice and voiceLayer (the list within the voice's pair)
     * by lists per voice. With rowCount 4 and voiceCount 2, index 3 gives voice 1, voiceLayer 1.
     * voiceCount must be nonzero and no larger than rowCount, or the divisor is 0 and this throws.
     */
    final void setPosition(int index) {
	this.index = (byte) index;
	this.voiceLayer = (byte) (index % (measure.score.rowCount / measure.score.voiceCount));
	this.voice = (byte) (index / (measure.score.rowCount / measure.score.voiceCount));
    }

    /**
     * Leaves measure null and every field at its default, so setPosition cannot be called on such
     * an instance until measure is set.
     */
    ScoreSymbol() {}

    /**
     * Except clone and getDuration, the methods from here on do nothing or return 0, -1, false or
     * null, and isNormalSide returns true. Subclasses needing real behaviour override them.
     */
    void setHeadY(float x) {}

    void setStemEndY(float y) {}

    void layout() {}

    void draw(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void draw(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff, int part) {}

    void drawSelected(Canvas offScreenCanvas, float viewX, Paint brush,
	    Paint brushBar, Paint brushStaff) {}

    void setChordState(byte stem) {}

    void setBeamSide(byte direction) {}

    void resetRestPosition() {}

    byte getChordState() {
	return 0;
    }

    void updateStemDirection(byte direction) {}

    byte getStemDirection() {
	return 0;
    }

    byte getPitch() {
	return -1;
    }

    ArrayList getSlurs() {
	return null;
    }

    byte getStaffLine() {
	return -1;
    }

    void setNormalSide(boolean flipped) {}

    void raiseRest() {}

    void updateDecorationY() {}

    void updateDecorationX() {}

    byte[] getBeamStates() {
	return null;
    }

    boolean isNormalSide() {
	return true;
    }

    void setBeamed(boolean tied) {}

    float getStemEndY() {
	return 0;
    }

    float getScoreStemEndY() {
	return 0;
    }

    void setScoreStemEndY(float width) {}

    void setTies(Slur[] slur) {}

    void setHasSeconds(boolean mirrored) {}

    byte getBeamCount() {
	return 0;
    }

    boolean hasSeconds() {
	return false;
    }

    void setAccidental(byte accidental) {}

    byte getAccidental() {
	return 0;
    }

    byte getDotCount() {
	return 0;
    }

    void setDotCount(byte dots) {}

    void setStemDirection(byte value) {}

    void setPartHeadY(float value) {}

    ScoreSymbol getChordTop() {
	return null;
    }

    void setChordTop(ScoreSymbol head) {}

    Slur[] getTies() {
	return null;
    }

    boolean isAccidentalShown() {
	return false;
    }

    /**
     * Because the class implements Cloneable, Object.clone does not throw here. It returns a
     * shallow copy that shares the bitmaps, measure and other referenced objects with the
     * original.
     */
    @Override
    public Object clone() {
	ScoreSymbol symbol = null;
	try {
	    symbol = (ScoreSymbol) super.clone();
	} catch (CloneNotSupportedException e) {}
	return symbol;
    }

    void applyDots(byte dots) {}

    void pitchFromPosition() {}

    void positionFromPitch() {}

    void setAccidentalShown(boolean shown) {}

    void setAlter(byte articulation) {}

    byte getAlter() {
	return 0;
    }

    void setAccent(boolean accented) {}

    boolean hasAccent() {
	return false;
    }

    boolean hasFermata() {
	return false;
    }

    void setFermata(boolean grace) {}

    /**
     * Maps noteValue to a length, with 1 to 6 and 7 to 12 giving the same values: 1 or 7 gives 4,
     * 3 or 9 gives 1, and 6 or 12 gives 0.125. Any other value yields 0. Only noteValue is read,
     * not the duration field.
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

    byte getSymbolType() {
	return 0;
    }

    void setSymbolType(byte symbolType) {}

    NoteItem[] getAttachments() {
	return null;
    }

    byte getAttachmentMode() {
	return 0;
    }

    void addAttachment(byte mode, NoteItem attachment) {}

    BeamRenderer getTuplet() {
	return null;
    }

    void resetDuration() {}

    void setTuplet(byte level, BeamRenderer beam) {}

    boolean isBeamed() {
	return false;
    }

    byte getTupletRole() {
	return 0;
    }

    void setTupletRole(byte level) {}
}
