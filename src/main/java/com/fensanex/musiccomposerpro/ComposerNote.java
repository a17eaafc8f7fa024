package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ListIterator;

public final class ComposerNote implements Cloneable {
    private Bitmap body;

    private int bodyHeight;
    int bodyWidth;
    Bitmap headBitmap;
    int iconHeight;
    Bitmap scoreBitmap;

    /**
     * The current (horizontal) position in pixels.
     */
    float x;

    /**
     * The vertical position in pixels.
     */
    float y;

    byte type;
    boolean selected;

    /**
     * The symbol this note is positioned relative to; may be null when ratio is negative.
     */
    ScoreSymbol anchor;

    /**
     * Horizontal offset from 'anchor', in the same units as its length.
     */
    float ratio;

    boolean hovered;
    float scoreX;
    float scoreY;
    RectF bounds;
    StaffRow owner;
    final StaffRow host;
    float anchorX;

    int trackIndex;

    int noteListIndex;

    final void updatePosition() {
        if (ratio >= 0) {
            // A non-negative ratio requires a non-null anchor. For example, ratio 2 with anchor length
            // 4 places the note halfway along anchor's offsetX.
            setX(anchor.x + ratio / anchor.duration * anchor.offsetX);
        } else {
            if (anchor == null) {
                // With no anchor, the position is taken from the last symbol of the track list at
                // index trackIndex * 2 of owner, not host.
                ScoreSymbol last = (ScoreSymbol) owner.noteLists[trackIndex << 1].getLast();
                float baseX = last.x;
                float ratioScale = (last.duration + ratio) / last.duration;
                setX(baseX + last.offsetX * ratioScale);

            } else {
                // When anchor is first in its list there is nothing before it to measure from, so
                // the note sits exactly at anchor's x.
                if (anchor != anchor.measure.noteLists[anchor.index].getFirst()) {
                    ListIterator it = anchor.measure.noteLists[anchor.index].listIterator();
                    ScoreSymbol note = null;
                    while (it.hasNext()) {
                        if (it.next() == anchor) {
                            it.previous();
                            break;
                        }
                    }
                    // Walk back to the nearest symbol with a non-negative chord state.
                    while (it.hasPrevious()) {
                        note = (ScoreSymbol) it.previous();
                        if (note.getChordState() >= 0) {
                            break;
                        }
                    }
                    float baseX = note.x;
                    // A negative ratio measures back from the end of the chosen symbol: with
                    // length 4 and ratio -1 the note lands at 0.75 of that symbol's offsetX past
                    // its x.
                    float ratioScale = (note.duration + ratio) / note.duration;
                    setX(baseX + note.offsetX * ratioScale);
                } else {
                    setX(anchor.x);
                }
            }
        }
        // The vertical position does not depend on anchor. It is always six line spacings below the
        // staff top.
        setY(host.score.topLineY + host.score.lineSpacing * 6f);
    }

    /**
     * Interpolates the score-view x from the symbols of this track around the note's center.
     */
    final void updateScoreX() {
        ScoreSymbol note = null;
        ListIterator it = host.noteLists[trackIndex << 1].listIterator();
        if (!host.noteLists[trackIndex << 1].isEmpty()) {
            while (it.hasNext()) {
                note = (ScoreSymbol) it.next();
                // bodyWidth / 2 is integer division, so an odd width of 15 gives a center 7 pixels
                // from x.
                if (x + bodyWidth / 2 < note.x) {
                    it.previous();
                    break;
                }
            }
            if (it.hasPrevious()) {
                while (note.getChordState() < 0) {
                    note = (ScoreSymbol) it.previous();
                }
                // Linear interpolation along the symbol's slope (scoreOffsetX per offsetX), starting at
                // its scoreX value.
                float centerY = (this.x + this.bodyWidth / 2 - note.x) / note.offsetX * note.scoreOffsetX + note.scoreX;
                scoreX = centerY - iconHeight / 2;
                return;
            }
            // Reached only when the first symbol already lies right of the note's center.
            scoreX = (x + bodyWidth / 2) / host.columnStarts[trackIndex] * host.scoreColumnStart - iconHeight / 2;
            return;
        }
        // With an empty track list, scoreX scales the center by iconHeight / bodyWidth.
        scoreX = (x + bodyWidth / 2) / bodyWidth * iconHeight - iconHeight / 2;
    }

    ComposerNote(StaffRow host, byte type, int trackIndex) {
        this.host = host;
        bounds = new RectF();
        this.trackIndex = trackIndex;
        // Types 1 to 8 load bitmaps and sizes. Any other value stores the type but leaves them
        // null or zero.
        setType(type);
    }

    /**
     * Draws this note's bitmap shifted horizontally by viewX, and its border in mode 1.
     */
    final void draw(Canvas surface, float viewX) {
        surface.drawBitmap(body, x + viewX, y, NoteResources.bitmapPaint);
        if (host.score.deleteMode == 1) {
            drawBorder(surface, viewX);
        }
    }

    final void drawBorder(Canvas surface, float viewX) {
        if (selected) {
            // The hover fill is drawn before the border so the border stays visible on top of it.
            // Hover is only shown on selected notes.
            if (hovered) {
                surface.drawRect(bounds.left + viewX, bounds.top, bounds.right + viewX, bounds.bottom, NoteResources.hoverPaint);
            }
            surface.drawRect(bounds.left + viewX, bounds.top, bounds.right + viewX, bounds.bottom, NoteResources.selectedBorderPaint);
            return;
        }
        surface.drawRect(bounds.left + viewX, bounds.top, bounds.right + viewX, bounds.bottom, NoteResources.borderPaint);
    }

    final boolean checkTouch(MotionEvent e) {
        // bounds is kept without the scroll offset, so the touch point is shifted by host.offsetX
        // instead. This call also updates hovered.
        if (bounds.contains(e.getX() - host.offsetX, e.getY())) {
            hovered = true;
            return true;
        }
        hovered = false;
        return false;
    }

    @Override
    public final Object clone() {
        ComposerNote result = null;
        try {
            result = (ComposerNote) super.clone();
            result.hovered = false;
            result.bounds = new RectF(bounds);
        } catch (CloneNotSupportedException nse) {
        }
        return result;
    }

    /**
     * Assign x only through this method so that bounds stays in step with it.
     */
    final void setX(float newX) {
        x = newX;
        bounds.left = newX;
        bounds.right = bodyWidth + newX;
    }

    final void setY(float newY) {
        y = newY;
        bounds.top = newY;
        bounds.bottom = bodyHeight + newY;
    }

    public final void setType(byte newType) {
        type = newType;
        switch (newType) {
            default:
                return;
            case 1:
                headBitmap = NoteResources.dynamicMf;
                body = NoteResources.dynamicMfTinted;
                bodyWidth = NoteResources.dynamicMfWidth;
                bodyHeight = NoteResources.dynamicMfHeight;
                scoreBitmap = NoteResources.dynamicMfY;
                iconHeight = NoteResources.dynamicMfHeightY;
                return;
            case 2:
                headBitmap = NoteResources.dynamicF;
                body = NoteResources.dynamicFTinted;
                bodyWidth = NoteResources.dynamicFWidth;
                bodyHeight = NoteResources.dynamicFHeight;
                scoreBitmap = NoteResources.dynamicFY;
                iconHeight = NoteResources.dynamicFHeightY;
                return;
            case 3:
                headBitmap = NoteResources.dynamicFf;
                body = NoteResources.dynamicFfTinted;
                bodyWidth = NoteResources.dynamicFfWidth;
                bodyHeight = NoteResources.dynamicFfHeight;
                scoreBitmap = NoteResources.dynamicFfY;
                iconHeight = NoteResources.dynamicFfHeightY;
                return;
            case 4:
                headBitmap = NoteResources.dynamicFff;
                body = NoteResources.dynamicFffTinted;
                bodyWidth = NoteResources.dynamicFffWidth;
                bodyHeight = NoteResources.dynamicFffHeight;
                scoreBitmap = NoteResources.dynamicFffY;
                iconHeight = NoteResources.dynamicFffHeightY;
                return;
            case 5:
                headBitmap = NoteResources.dynamicMp;
                body = NoteResources.dynamicMpTinted;
                bodyWidth = NoteResources.dynamicMpWidth;
                bodyHeight = NoteResources.dynamicMpHeight;
                scoreBitmap = NoteResources.dynamicMpY;
                iconHeight = NoteResources.dynamicMpHeightY;
                return;
            case 6:
                headBitmap = NoteResources.dynamicP;
                body = NoteResources.dynamicPTinted;
                bodyWidth = NoteResources.dynamicPWidth;
                bodyHeight = NoteResources.dynamicPHeight;
                scoreBitmap = NoteResources.dynamicPY;
                iconHeight = NoteResources.dynamicPHeightY;
                return;
            case 7:
                headBitmap = NoteResources.dynamicPp;
                body = NoteResources.dynamicPpTinted;
                bodyWidth = NoteResources.dynamicPpWidth;
                bodyHeight = NoteResources.dynamicPpHeight;
                scoreBitmap = NoteResources.dynamicPpY;
                iconHeight = NoteResources.dynamicPpHeightY;
                return;
            case 8:
                headBitmap = NoteResources.dynamicPpp;
                body = NoteResources.dynamicPppTinted;
                bodyWidth = NoteResources.dynamicPppWidth;
                bodyHeight = NoteResources.dynamicPppHeight;
                scoreBitmap = NoteResources.dynamicPppY;
                iconHeight = NoteResources.dynamicPppHeightY;
                return;
        }
    }
}
