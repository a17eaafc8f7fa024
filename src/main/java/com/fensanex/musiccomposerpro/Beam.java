package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A beam stacked at level on the stems of startNote and endNote. path serves the part view and
 * altPath the score view. With one note null it draws a short stub from the other; at least one
 * note must be set.
 */
final class Beam implements Cloneable
{
  ScoreSymbol startNote, endNote;
 private float startX, startY, endX, endY, altStartX, altStartY, altEndX, altEndY;
  private Path path;
  Path altPath;
  private StaffRow layout;
  int level;
@Override
  public final Object clone()
  {
	// Only the paths are copied, while the notes and layout stay shared. The class is Cloneable,
	// so super.clone succeeds and null is not returned.
	Beam copy = null;
    try
	{
	  copy = (Beam)super.clone();
	  copy.path = new Path(path);
	  copy.altPath = new Path(altPath);
	} catch (CloneNotSupportedException e){}
    return copy; 
  }
  Beam(StaffRow layout)
  {
	  this.layout = layout;
	  path = new Path();
	  altPath = new Path();
  }
  Beam(StaffRow layout, ScoreSymbol startNote)
  {
	  this.layout = layout;
	  this.startNote = startNote;
	  path = new Path();
	  altPath = new Path();
  }
  
  Beam(StaffRow layout, ScoreSymbol startNote, ScoreSymbol endNote)
  {
	  this.layout = layout;
    this.startNote = startNote;
    this.endNote = endNote;
    path = new Path();
    altPath = new Path();
  }

  /**
   * Adds shapes to path without clearing it, so each call appends another one. Each level shifts
   * the beam 1.5 half line spaces toward the heads: down for stems up, up for stems down.
   */
  final void buildPath(float slope)
  {
    float vLevel = layout.score.halfLineSpacing * 1.5f;
    float lineLen = layout.score.halfLineSpacing;

    // The stub runs right by two thirds of a head, and slope sets its rise per pixel. Example:
    // headWidth 12 gives 8 px, so endY = startY + 8 * slope.
    if (endNote == null)
    {
      if (startNote.getStemDirection() == 1)
      {
        // stem up
        startX = startNote.x + NoteResources.headWidth;
        startY = vLevel * level + startNote.getStemEndY();
        endX = startX + 2 * NoteResources.headWidth / 3.0f;
        endY = startY + (endX - startX) * slope;
        fillStemUp(startX, startY, endX, endY);
      }
      else
      {
        // stem down
        startX = startNote.x;
        startY = startNote.getStemEndY() - vLevel * level;
        endX = startX + 2 * NoteResources.headWidth / 3.0f;
        endY = startY + (endX - startX) * slope;
        fillStemDown(startX, startY, endX, endY);
      }
    }
    else if (startNote == null)
    {
      if (endNote.getStemDirection() == 1)
      {
        // stem up
        startX = endNote.x + NoteResources.headWidth;
        startY = vLevel * level + endNote.getStemEndY();
        endX = startX - 2 * NoteResources.headWidth / 3.0f;
        endY = startY + (endX - startX) * slope;
        fillStemUp(startX, startY, endX, endY);
      }
      else
      {
        // stem down
        startX = endNote.x;
        startY = endNote.getStemEndY() - vLevel * level;
        endX = startX - 2 * NoteResources.headWidth / 3.0f;
        endY = startY + (endX - startX) * slope;
        fillStemDown(startX, startY, endX, endY);
      }
    }
    else
    {
      // A positive noteValue gets a full beam one line space thick. Otherwise a band half a space
      // thick starts at the stem centre, with levels one space apart. Example: halfLineSpacing 10,
      // level 2 and stem up span getStemEndY() + 30 to getStemEndY() + 40.
      if (startNote.noteValue > 0)
      {
        if (startNote.getStemDirection() == 1)
        {
          // stem up
          startX = startNote.x + NoteResources.headWidth;
          startY = startNote.getStemEndY() + level * vLevel;
          endX = endNote.x + NoteResources.headWidth;
          endY = vLevel * level + endNote.getStemEndY();
          fillStemUp(startX, startY, endX, endY);
        }
        else
        {
          // stem down
          startX = startNote.x;
          startY = startNote.getStemEndY() - level * vLevel;
          endX = endNote.x;
          endY = endNote.getStemEndY() - vLevel * level;
          fillStemDown(startX, startY, endX, endY);
        }
      }
      else
      {
        if (startNote.getStemDirection() == 1)
        {
          // stem up
          startX = startNote.x + NoteResources.headWidth / 2.0f;
          startY = startNote.getStemEndY() + level * lineLen;
          endX = endNote.x + NoteResources.headWidth / 2.0f;
          endY = endNote.getStemEndY() + lineLen * level;
          path.moveTo(startX, startY);
          path.lineTo(endX, endY);
          path.lineTo(endX, endY + layout.score.halfLineSpacing / 2.0f);
          path.lineTo(startX, startY + layout.score.halfLineSpacing / 2.0f);
          path.close();
        }
        else
        {
          // stem down
          startX = startNote.x;
          startY = startNote.getStemEndY() - level * lineLen;
          endX = endNote.x;
          endY = endNote.getStemEndY() - lineLen * level;
          path.moveTo(startX, startY);
          path.lineTo(endX, endY);
          path.lineTo(endX, endY - layout.score.halfLineSpacing / 2.0f);
          path.lineTo(startX, startY - layout.score.halfLineSpacing / 2.0f);
          path.close();
        }
      }
    }
  }

  /**
   * Same geometry as buildPath for the score view, using scoreX, getScoreStemEndY,
   * scoreHeadWidth and halfStaffSpacing, and written into altPath.
   */
  final void buildScorePath(float slope)
  {
    float hLevel = layout.score.halfStaffSpacing * 1.5f;
    float spacing = layout.score.halfStaffSpacing;

    if (endNote == null)
    {
      if (startNote.getStemDirection() == 1)
      {
        // stem up
        altStartX = startNote.scoreX + NoteResources.scoreHeadWidth;
        altStartY = hLevel * level + startNote.getScoreStemEndY();
        altEndX = altStartX + 2 * NoteResources.scoreHeadWidth / 3.0f;
        altEndY = altStartY + (altEndX - altStartX) * slope;
        fillAltStemUp(altStartX, altStartY, altEndX, altEndY);
      }
      else
      {
        // stem down
        altStartX = startNote.scoreX;
        altStartY = startNote.getScoreStemEndY() - hLevel * level;
        altEndX = altStartX + 2 * NoteResources.scoreHeadWidth / 3.0f;
        altEndY = altStartY + (altEndX - altStartX) * slope;
        fillAltStemDown(altStartX, altStartY, altEndX, altEndY);
      }
    }
    else if (startNote == null)
    {
      if (endNote.getStemDirection() == 1)
      {
        // stem up
        altStartX = endNote.scoreX + NoteResources.scoreHeadWidth;
        altStartY = hLevel * level + endNote.getScoreStemEndY();
        altEndX = altStartX - 2 * NoteResources.scoreHeadWidth / 3.0f;
        altEndY = altStartY + (altEndX - altStartX) * slope;
        fillAltStemUp(altStartX, altStartY, altEndX, altEndY);
      }
      else
      {
        // stem down
        altStartX = endNote.scoreX;
        altStartY = endNote.getScoreStemEndY() - hLevel * level;
        altEndX = altStartX - 2 * NoteResources.scoreHeadWidth / 3.0f;
        altEndY = altStartY + (altEndX - altStartX) * slope;
        fillAltStemDown(altStartX, altStartY, altEndX, altEndY);
      }
    }
    else
    {
      if (startNote.noteValue > 0)
      {
        if (startNote.getStemDirection() == 1)
        {
          // stem up
          altStartX = startNote.scoreX + NoteResources.scoreHeadWidth;
          altStartY = startNote.getScoreStemEndY() + level * hLevel;
          altEndX = endNote.scoreX + NoteResources.scoreHeadWidth;
          altEndY = hLevel * level + endNote.getScoreStemEndY();
          fillAltStemUp(altStartX, altStartY, altEndX, altEndY);
        }
        else
        {
          // stem down
          altStartX = startNote.scoreX;
          altStartY = startNote.getScoreStemEndY() - level * hLevel;
          altEndX = endNote.scoreX;
          altEndY = endNote.getScoreStemEndY() - hLevel * level;
          fillAltStemDown(altStartX, altStartY, altEndX, altEndY);
        }
      }
      else
      {
        if (startNote.getStemDirection() == 1)
        {
          // stem up
          altStartX = startNote.scoreX + NoteResources.scoreHeadWidth / 2.0f;
          altStartY = startNote.getScoreStemEndY() + level * spacing;
          altEndX = endNote.scoreX + NoteResources.scoreHeadWidth / 2.0f;
          altEndY = endNote.getScoreStemEndY() + spacing * level;
          altPath.moveTo(altStartX, altStartY);
          altPath.lineTo(altEndX, altEndY);
          altPath.lineTo(altEndX, altEndY + layout.score.halfStaffSpacing / 2.0f);
          altPath.lineTo(altStartX, altStartY + layout.score.halfStaffSpacing / 2.0f);
          altPath.close();
        }
        else
        {
          // stem down
          altStartX = startNote.scoreX;
          altStartY = startNote.getScoreStemEndY() - level * spacing;
          altEndX = endNote.scoreX;
          altEndY = endNote.getScoreStemEndY() - spacing * level;
          altPath.moveTo(altStartX, altStartY);
          altPath.lineTo(altEndX, altEndY);
          altPath.lineTo(altEndX, altEndY - layout.score.halfStaffSpacing / 2.0f);
          altPath.lineTo(altStartX, altStartY - layout.score.halfStaffSpacing / 2.0f);
          altPath.close();
        }
      }
    }
  }

  /**
   * Builds a quad that hangs one line space below the given top edge; the Down variants build it
   * upward.
   */
  private void fillStemUp(float x1, float y1, float x2, float y2)
  {
    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x2, layout.score.halfLineSpacing + y2);
    path.lineTo(x1, layout.score.halfLineSpacing + y1);
    path.close();
  }

  private void fillAltStemUp(float x1, float y1, float x2, float y2)
  {
    altPath.moveTo(x1, y1);
    altPath.lineTo(x2, y2);
    altPath.lineTo(x2, layout.score.halfStaffSpacing + y2);
    altPath.lineTo(x1, layout.score.halfStaffSpacing + y1);
    altPath.close();
  }

  private void fillStemDown(float x1, float y1, float x2, float y2)
  {
    path.moveTo(x1, y1);
    path.lineTo(x2, y2);
    path.lineTo(x2, y2 - layout.score.halfLineSpacing);
    path.lineTo(x1, y1 - layout.score.halfLineSpacing);
    path.close();
  }

  private void fillAltStemDown(float x1, float y1, float x2, float y2)
  {
    altPath.moveTo(x1, y1);
    altPath.lineTo(x2, y2);
    altPath.lineTo(x2, y2 - layout.score.halfStaffSpacing);
    altPath.lineTo(x1, y1 - layout.score.halfStaffSpacing);
    altPath.close();
  }

  /**
   * Draws path only, shifted right by offsetX. save and restore keep the translation from reaching later
   * draws.
   */
  final void draw(Canvas canvas, float offsetX, Paint paint)
  {
    canvas.save();
    canvas.translate(offsetX, 0.0f);
    canvas.drawPath(path, paint);
    canvas.restore();
  }
}
