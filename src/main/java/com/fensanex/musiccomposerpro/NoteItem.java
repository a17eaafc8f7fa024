package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;

/**
 * A note on the staff. It keeps two coordinate sets, derived together in setHeadY: x, y and stemTip
 * for the part view, and scoreX, scoreY and scoreStemTip for the score view.
 */
public class NoteItem extends ScoreSymbol implements Cloneable
{
  byte step, octave;
  /**
   * Shared by every note. Each fades from 0xCC alpha to fully transparent, so changing one changes
   * it for all instances.
   */
  static GradientDrawable rightToLeftShade = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xCC4D90FE, 0x004D90FE});
  static GradientDrawable leftToRightShade = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xCC4D90FE, 0x004D90FE});
  static GradientDrawable rightToLeftHighlight = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0xCCDD4B39, 0x00DD4B39});
  static GradientDrawable leftToRightHighlight = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xCCDD4B39, 0x00DD4B39});
  static
  {
    rightToLeftShade.setShape(GradientDrawable.RECTANGLE);
    leftToRightShade.setShape(GradientDrawable.RECTANGLE);
    rightToLeftHighlight.setShape(GradientDrawable.RECTANGLE);
    leftToRightHighlight.setShape(GradientDrawable.RECTANGLE);
    rightToLeftShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    leftToRightShade.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    rightToLeftHighlight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    leftToRightHighlight.setGradientType(GradientDrawable.LINEAR_GRADIENT);
  }
  float stemTip;
  boolean stealTimePrevious;
  float scoreStemTip;
  byte stemDirection;
  boolean flagHidden;
  byte alter;
  byte[] beamStates;
  private byte bufferSize;

  /**
   * beamStates always starts as 2 zero bytes, and getBeamCount reports that length.
   */
  final void initFields()
  {
    this.noteValue = -1;
    bitmapMain = NoteResources.graceHead;
    bitmapAlt = NoteResources.graceHeadAlt;
    bitmapExtra = NoteResources.graceHeadExtra;
    bufferSize = 2;
    beamStates = new byte[bufferSize];
  }

  NoteItem(StaffRow parent, byte value)
  {
    super(parent, value);
    this.initFields();
  }

  @Override
  final void draw(Canvas canvas, float viewX, Paint paint, Paint paintStem, Paint paintLedger)
  {
    canvas.drawBitmap(NoteResources.graceHead, this.x + viewX, this.y, paint);
    if (this.stemDirection == 1)
    {
      canvas.drawLine(x + NoteResources.headWidth / 2.0f + viewX, measure.score.halfLineSpacing / 3.0f + y,
          x + NoteResources.headWidth / 2.0f + viewX, stemTip, paintStem);
      if (!flagHidden)
      {
        canvas.drawBitmap(NoteResources.graceFlag, x + NoteResources.headWidth / 2.0f + viewX, stemTip,
            paint);
        canvas.drawLine(x + NoteResources.headWidth / 4.0f + viewX, y
            - 0.6f * measure.score.halfLineSpacing, x + NoteResources.headWidth + viewX,
            y - 2.5f * measure.score.halfLineSpacing,
            this.index == measure.score.staffIndex ? NoteResources.selectedLinePaint
                : NoteResources.linePaint);
      }
    }
  }

  @Override
  final void draw(Canvas canvas, float viewX, Paint paint, Paint paintStem, Paint paintLedger, int part)
  {
    canvas.drawBitmap(NoteResources.graceHeadAlt, this.x + viewX, this.y, paint);
    if (this.stemDirection == 1)
    {
      canvas.drawLine(x + NoteResources.headWidth / 2.0f + viewX, measure.score.halfLineSpacing / 3.0f + y,
          x + NoteResources.headWidth / 2.0f + viewX, stemTip, NoteResources.stemPaintAlt);
      if (!flagHidden)
      {
        canvas.drawBitmap(NoteResources.graceFlagAlt, x + NoteResources.headWidth / 2.0f + viewX, stemTip,
            paint);
        canvas.drawLine(x + NoteResources.headWidth / 4.0f + viewX, y
            - 0.6f * measure.score.halfLineSpacing, x + NoteResources.headWidth + viewX,
            y - 2.5f * measure.score.halfLineSpacing, NoteResources.linePaintAlt);
      }
    }
  }

  @Override
  final void drawSelected(Canvas canvas, float viewX, Paint paint, Paint paintStem, Paint paintLedger)
  {
    canvas.drawBitmap(NoteResources.graceHeadExtra, this.scoreX + viewX, this.scoreY, paint);
    if (this.stemDirection == 1)
    {
      canvas.drawLine(this.scoreX + NoteResources.scoreHeadWidth / 2.0f + viewX,
          measure.score.halfStaffSpacing / 3.0f + this.scoreY, this.scoreX
          + NoteResources.scoreHeadWidth / 2.0f + viewX, this.scoreStemTip, paintStem);
      if (!flagHidden)
      {
        canvas.drawBitmap(NoteResources.graceFlagExtra, this.scoreX + NoteResources.scoreHeadWidth
            / 2.0f + viewX, this.scoreStemTip, paint);
        canvas.drawLine(this.scoreX + NoteResources.scoreHeadWidth / 4.0f + viewX, this.scoreY
            - 0.6f * measure.score.halfStaffSpacing, this.scoreX
            + NoteResources.scoreHeadWidth + viewX, this.scoreY - 2.5f * measure.score.halfStaffSpacing,
            NoteResources.selectedLinePaint);
      }
    }
  }

  /**
   * Stores the argument as y, snaps it to a staff position and rebuilds step and octave. Example:
   * topLineY 100, halfLineSpacing 10 and y 125 give round((125 + 5 - 100) / 10) = 3. The byte cast
   * wraps positions outside -128..127.
   */
  @Override
  final void setHeadY(float y)
  {
    this.y = y;
    this.staffPosition = (byte) Math.round((this.y + measure.score.halfLineSpacing / 2.0f - measure.score.topLineY)
        / measure.score.halfLineSpacing);
    this.scoreY = (this.staffPosition - 1) * measure.score.halfStaffSpacing
        + measure.score.halfStaffSpacing / 2.0f;
    this.stemDirection = 1;
    this.stemTip = this.y - measure.score.halfLineSpacing * 3;
    this.scoreStemTip = this.scoreY - measure.score.halfStaffSpacing * 3;
    pitchFromPosition();
  }

  @Override
  final void setBeamSide(byte direction)
  {
    stemDirection = 1;
    stemTip = y - measure.score.halfLineSpacing * 3;
    scoreStemTip = scoreY - measure.score.halfStaffSpacing * 3;
  }

  @Override
  final byte getStemDirection()
  {
    return this.stemDirection;
  }

  @Override
  final void setStemEndY(float y)
  {
    this.stemTip = y;
  }

  /**
   * Beam reads this as the stem tip y for the part view; getScoreStemEndY gives the score-view one.
   */
  @Override
  final float getStemEndY()
  {
    return this.stemTip;
  }

  @Override
  final float getScoreStemEndY()
  {
    return this.scoreStemTip;
  }

  @Override
  final void setAlter(byte articulation)
  {
    this.alter = articulation;
  }

  @Override
  final byte[] getBeamStates()
  {
    return this.beamStates;
  }

  @Override
  final byte getBeamCount()
  {
    return this.bufferSize;
  }

  /**
   * Turns the staff position into step (0..6) and octave for the current clef. A clef type not
   * listed leaves clefLevel at 0, which gives step 0 and octave 4.
   */
  @Override
  final void pitchFromPosition()
  {
    int clefLevel = 0;
    switch (measure.score.staffClefs[measure.score.staffIndex >> 1])
    {
    case 1:
      clefLevel = 10 - this.staffPosition;
      break;
    case 2:
      clefLevel = -2 - this.staffPosition;
      break;
    case 4:
      clefLevel = 4 - this.staffPosition;
      break;
    }
    // Java division truncates toward zero, so a negative clefLevel needs the two corrections below to act
    // as floor division. Example: clefLevel -3 gives octave 3 and step 4; clefLevel -7 gives octave 3, step 0 and
    // no decrement.
    octave = (byte) (clefLevel / 7 + 4);
    step = (byte) (clefLevel % 7);
    if (step < 0)
    {
      step += 7;
    }
    if (clefLevel < 0 && step != 0)
    {
      octave--;
    }
  }

  @Override
  final byte getPitch()
  {
    return this.step;
  }

  @Override
  final byte getStaffLine()
  {
    return octave;
  }

  @Override
  final byte getAlter()
  {
    return alter;
  }

  /**
   * Inverse of pitchFromPosition: rebuilds the staff position from step and octave, then calls
   * setHeadY, which recomputes the same step and octave. Example: clef 1, octave 4, step 0 give 10.
   */
  @Override
  final void positionFromPitch()
  {
    int position = 0;
    switch (measure.score.staffClefs[voice])
    {
    case 1:
      position = (5 - octave) * 7 + 3 - step;
      break;
    case 2:
      position = (3 - octave) * 7 + 5 - step;
      break;
    case 4:
      position = (4 - octave) * 7 + 4 - step;
      break;
    }
    // Subtracting half a space cancels the half space setHeadY adds before rounding, so the position
    // comes back exactly as position.
    setHeadY(measure.score.topLineY + position * measure.score.halfLineSpacing
        - measure.score.halfLineSpacing / 2.0f);
  }
@Override
  public Object clone()
  {
	// beamStates is copied so a clone can change its bytes without touching the original.
	NoteItem copy = (NoteItem)super.clone();
	if (beamStates != null)
		copy.beamStates = copy.beamStates.clone();
	return copy; 
  }
}
