package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.util.ArrayList;

/**
 * Static drawing resources and settings shared by the whole app: the music-glyph bitmaps at the
 * part-view, score-view and preview sizes, the paints, the metrics derived from the screen and
 * the zoom values, the 128 General MIDI instrument names with their staff kinds, the editor
 * settings and the item the editor highlights.
 * <p>
 * Part-view sizes scale with the part line spacing (screen height / ScoreTouchHandler.densityX),
 * score-view sizes with the score line spacing (screen height / densityY), and the previews of
 * KeySelectView and StaffConfigItemView with a fixed fortieth of the screen height. Same-size
 * variants (Alt, Part, Mini, Down) share the bitmap: their callers draw them with their own paint.
 */
final class NoteResources {
	// Glyphs: index into GLYPH_IDS, GLYPH_W and GLYPH_H (sizes in line spacings).
	private static final int HEAD_WHOLE = 0, HEAD_HALF = 1, HEAD_QUARTER = 2, FLAG_UP_8 = 3,
			FLAG_UP_16 = 4, FLAG_UP_32 = 5, FLAG_DOWN_8 = 6, FLAG_DOWN_16 = 7, FLAG_DOWN_32 = 8,
			DOT = 9, DOT_DOUBLE = 10, SHARP = 11, FLAT = 12, NATURAL = 13, DOUBLE_SHARP = 14,
			DOUBLE_FLAT = 15, ACCENT = 16, FERMATA = 17, GRACE_HEAD = 18, GRACE_FLAG = 19,
			REST_WHOLE = 20, REST_HALF = 21, REST_QUARTER = 22, REST_8 = 23, REST_16 = 24,
			REST_32 = 25, CLEF_TREBLE = 26, CLEF_BASS = 27, CLEF_ALTO = 28, TIME_1 = 29,
			TIME_11 = 38, TIME_12 = 39, TUPLET_3 = 40, TUPLET_5 = 41, STACCATISSIMO = 42,
			STACCATISSIMO_UP = 43, TREMOLO_1 = 44, TREMOLO_2 = 45, TRILL = 46, MORDENT = 47,
			INVERTED_MORDENT = 48, TURN = 49, INVERTED_TURN = 50, DYNAMIC_MF = 51, BRACE = 59,
			BRACKET_TOP = 60, BRACKET_BOTTOM = 61;

	private static final int[] GLYPH_IDS = { R.drawable.glyph_head_whole,
			R.drawable.glyph_head_half, R.drawable.glyph_head_quarter, R.drawable.glyph_flag_up_8,
			R.drawable.glyph_flag_up_16, R.drawable.glyph_flag_up_32, R.drawable.glyph_flag_down_8,
			R.drawable.glyph_flag_down_16, R.drawable.glyph_flag_down_32, R.drawable.glyph_dot,
			R.drawable.glyph_dot_double, R.drawable.glyph_sharp, R.drawable.glyph_flat,
			R.drawable.glyph_natural, R.drawable.glyph_double_sharp, R.drawable.glyph_double_flat,
			R.drawable.glyph_accent, R.drawable.glyph_fermata, R.drawable.glyph_grace_head,
			R.drawable.glyph_grace_flag, R.drawable.glyph_rest_whole, R.drawable.glyph_rest_half,
			R.drawable.glyph_rest_quarter, R.drawable.glyph_rest_8, R.drawable.glyph_rest_16,
			R.drawable.glyph_rest_32, R.drawable.glyph_clef_treble, R.drawable.glyph_clef_bass,
			R.drawable.glyph_clef_alto, R.drawable.glyph_time_1, R.drawable.glyph_time_2,
			R.drawable.glyph_time_3, R.drawable.glyph_time_4, R.drawable.glyph_time_5,
			R.drawable.glyph_time_6, R.drawable.glyph_time_7, R.drawable.glyph_time_8,
			R.drawable.glyph_time_9, R.drawable.glyph_time_11, R.drawable.glyph_time_12,
			R.drawable.glyph_tuplet_3, R.drawable.glyph_tuplet_5, R.drawable.glyph_staccatissimo,
			R.drawable.glyph_staccatissimo_up, R.drawable.glyph_tremolo_1,
			R.drawable.glyph_tremolo_2, R.drawable.glyph_trill, R.drawable.glyph_mordent,
			R.drawable.glyph_inverted_mordent, R.drawable.glyph_turn,
			R.drawable.glyph_inverted_turn, R.drawable.glyph_dyn_mf, R.drawable.glyph_dyn_f,
			R.drawable.glyph_dyn_ff, R.drawable.glyph_dyn_fff, R.drawable.glyph_dyn_mp,
			R.drawable.glyph_dyn_p, R.drawable.glyph_dyn_pp, R.drawable.glyph_dyn_ppp,
			R.drawable.glyph_brace, R.drawable.glyph_bracket_top, R.drawable.glyph_bracket_bottom };

	// Note heads are 1.2 line spacings wide and one high, so y + lineSpacing / 2 is their centre.
	// Accidentals, clefs and key signatures keep the vertical anchors the drawing code uses: a
	// sharp or natural is centred, a flat has its bowl 1.6 spacings below its top, and a treble
	// clef starts 1.5 spacings above the top line.
	private static final float[] GLYPH_W = { 1.2f, 1.2f, 1.2f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
			1.0f, 0.34f, 0.86f, 1.0f, 0.9f, 0.7f, 1.0f, 1.6f, 1.2f, 2.0f, 0.6f, 0.6f, 1.2f, 1.2f,
			1.0f, 1.0f, 1.1f, 1.2f, 2.6f, 2.6f, 2.6f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f,
			1.5f, 1.5f, 2.6f, 2.6f, 0.8f, 0.8f, 0.5f, 0.5f, 1.2f, 1.2f, 1.6f, 1.8f, 1.8f, 1.8f,
			1.8f, 1.6f, 0.9f, 1.5f, 2.1f, 1.8f, 0.9f, 1.5f, 2.1f, 1.0f, 1.8f, 1.8f };
	private static final float[] GLYPH_H = { 1.0f, 1.0f, 1.0f, 2.5f, 3.0f, 3.5f, 2.5f, 3.0f,
			3.5f, 0.34f, 0.34f, 3.0f, 2.1f, 3.0f, 1.0f, 2.1f, 1.2f, 1.2f, 0.5f, 1.0f, 1.0f, 1.0f,
			2.5f, 2.0f, 3.0f, 4.0f, 7.0f, 3.2f, 4.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f,
			2.0f, 2.0f, 2.0f, 2.0f, 1.2f, 1.2f, 1.0f, 1.0f, 0.6f, 1.0f, 1.4f, 0.8f, 0.8f, 0.8f,
			0.8f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 16.0f, 0.5f, 0.5f };

	private static final int HIGHLIGHT = Color.rgb(0x21, 0x6F, 0xE0);

	private static int screenHeight;
	private static float density;
	// line spacings: part view, score view, previews
	private static float partSpace;
	private static float scoreSpace;
	private static float previewSpace;
	// the bitmaps made here, so that release can recycle them: the previews and the editor's
	private static final ArrayList<Bitmap> previews = new ArrayList<Bitmap>();
	private static final ArrayList<Bitmap> made = new ArrayList<Bitmap>();

	/** The decoded glyph sources; null until load has run. */
	static Bitmap[] images;

	static Bitmap accentImage;
	static Bitmap accentImageAlt;
	static Bitmap accentImageY;
	static Bitmap accidentalImage1;
	static Bitmap accidentalImage1Y;
	static Bitmap accidentalImage2;
	static Bitmap accidentalImage2Y;
	static Bitmap accidentalImage3;
	static Bitmap accidentalImage3Y;
	static Bitmap accidentalImage4;
	static Bitmap accidentalImage4Y;
	static Bitmap accidentalImage5;
	static Bitmap accidentalImage5Y;
	static Bitmap accidentalImageAlt1;
	static Bitmap accidentalImageAlt2;
	static Bitmap accidentalImageAlt3;
	static Bitmap accidentalImageAlt4;
	static Bitmap accidentalImageAlt5;
	static Bitmap artic1;
	static Bitmap artic11;
	static Bitmap artic11Alt;
	static Bitmap artic12;
	static Bitmap artic12Alt;
	static Bitmap artic1Alt;
	static Bitmap artic2;
	static Bitmap artic2Alt;
	static Bitmap artic3;
	static Bitmap artic3Alt;
	static Bitmap artic4;
	static Bitmap artic4Alt;
	static Bitmap artic5;
	static Bitmap artic5Alt;
	static Bitmap artic6;
	static Bitmap artic6Alt;
	static Bitmap artic7;
	static Bitmap artic7Alt;
	static Bitmap artic8;
	static Bitmap artic8Alt;
	static Bitmap artic9;
	static Bitmap artic9Alt;
	static Bitmap beamEndBmp;
	static Bitmap beamStartBmp;
	static Bitmap bodyBitmapType1;
	static Bitmap bodyBitmapType2;
	static Bitmap bodyBitmapType3;
	static Bitmap bodyBitmapType4;
	static Bitmap bodyBitmapType5;
	static Bitmap bodyBitmapType6;
	static Bitmap bodyBitmapType7;
	static Bitmap bodyBitmapType8;
	static Bitmap clefBitmap;
	static Bitmap dot;
	static Bitmap dotDouble;
	static Bitmap dotDoubleAlt;
	static Bitmap dotDoubleY;
	static Bitmap dotPart;
	static Bitmap dotSelected;
	static Bitmap dotSingle;
	static Bitmap dotSingleAlt;
	static Bitmap dotSingleY;
	static Bitmap doubleDot;
	static Bitmap doubleDotPart;
	static Bitmap doubleDotSelected;
	static Bitmap eighthNote;
	static Bitmap eighthNotePart;
	static Bitmap eighthNoteSelected;
	static Bitmap fermata;
	static Bitmap fermataPart;
	static Bitmap fermataSelected;
	static Bitmap flagBitmap;
	static Bitmap flagBitmapAlt;
	static Bitmap flagBitmapExtra;
	static Bitmap flagDown16;
	static Bitmap flagDown32;
	static Bitmap flagDown8;
	static Bitmap flagDownAlt16;
	static Bitmap flagDownAlt32;
	static Bitmap flagDownAlt8;
	static Bitmap flagDownMini16;
	static Bitmap flagDownMini32;
	static Bitmap flagDownMini8;
	static Bitmap flagUp16;
	static Bitmap flagUp32;
	static Bitmap flagUp8;
	static Bitmap flagUpAlt16;
	static Bitmap flagUpAlt32;
	static Bitmap flagUpAlt8;
	static Bitmap flagUpMini16;
	static Bitmap flagUpMini32;
	static Bitmap flagUpMini8;
	static Bitmap flatBitmap;
	static Bitmap flatBmp;
	static Bitmap flatBmpAlt;
	static Bitmap flatImage;
	static Bitmap graceImage;
	static Bitmap graceImageAlt;
	static Bitmap graceImageY;
	static Bitmap halfNote;
	static Bitmap halfNoteHead;
	static Bitmap halfNoteHeadAlt;
	static Bitmap halfNoteHeadExtra;
	static Bitmap halfNotePart;
	static Bitmap halfNoteSelected;
	static Bitmap headBitmapType1;
	static Bitmap headBitmapType2;
	static Bitmap headBitmapType3;
	static Bitmap headBitmapType4;
	static Bitmap headBitmapType5;
	static Bitmap headBitmapType6;
	static Bitmap headBitmapType7;
	static Bitmap headBitmapType8;
	static Bitmap headHalf;
	static Bitmap headHalfAlt;
	static Bitmap headQuarter;
	static Bitmap headQuarterAlt;
	static Bitmap headWhole;
	static Bitmap headWholeAlt;
	static Bitmap markerBitmap1;
	static Bitmap markerBitmap11;
	static Bitmap markerBitmap12;
	static Bitmap markerBitmap2;
	static Bitmap markerBitmap3;
	static Bitmap markerBitmap4;
	static Bitmap markerBitmap5;
	static Bitmap markerBitmap6;
	static Bitmap markerBitmap7;
	static Bitmap markerBitmap8;
	static Bitmap markerBitmap9;
	static Bitmap noteHead;
	static Bitmap noteHeadAlt;
	static Bitmap noteHeadExtra;
	static Bitmap noteType1Image;
	static Bitmap noteType2Image;
	static Bitmap noteType4Image;
	static Bitmap quarterNote;
	static Bitmap quarterNoteHead;
	static Bitmap quarterNoteHeadAlt;
	static Bitmap quarterNoteHeadExtra;
	static Bitmap quarterNotePart;
	static Bitmap quarterNoteSelected;
	static Bitmap quintupletBitmapAlt;
	static Bitmap quintupletBitmapDown;
	static Bitmap quintupletBitmapUp;
	static Bitmap restBmp;
	static Bitmap sharpBitmap;
	static Bitmap sharpBmp;
	static Bitmap sharpBmpAlt;
	static Bitmap sharpImage;
	static Bitmap sixteenthNote;
	static Bitmap sixteenthNotePart;
	static Bitmap sixteenthNoteSelected;
	static Bitmap symbol1AltBitmap;
	static Bitmap symbol1Bitmap;
	static Bitmap symbol1HoverBitmap;
	static Bitmap symbol1UpAltBitmap;
	static Bitmap symbol1UpBitmap;
	static Bitmap symbol1UpHoverBitmap;
	static Bitmap symbol2AltBitmap;
	static Bitmap symbol2Bitmap;
	static Bitmap symbol2HoverBitmap;
	static Bitmap symbol3AltBitmap;
	static Bitmap symbol3Bitmap;
	static Bitmap symbol3HoverBitmap;
	static Bitmap symbol4AltBitmap;
	static Bitmap symbol4Bitmap;
	static Bitmap symbol4HoverBitmap;
	static Bitmap symbol5AltBitmap;
	static Bitmap symbol5Bitmap;
	static Bitmap symbol5HoverBitmap;
	static Bitmap symbol6AltBitmap;
	static Bitmap symbol6Bitmap;
	static Bitmap symbol6HoverBitmap;
	static Bitmap symbol7AltBitmap;
	static Bitmap symbol7Bitmap;
	static Bitmap symbol7HoverBitmap;
	static Bitmap symbol8AltBitmap;
	static Bitmap symbol8Bitmap;
	static Bitmap symbol8HoverBitmap;
	static Bitmap symbol9AltBitmap;
	static Bitmap symbol9Bitmap;
	static Bitmap symbol9HoverBitmap;
	static Bitmap tailBitmapType1;
	static Bitmap tailBitmapType2;
	static Bitmap tailBitmapType3;
	static Bitmap tailBitmapType4;
	static Bitmap tailBitmapType5;
	static Bitmap tailBitmapType6;
	static Bitmap tailBitmapType7;
	static Bitmap tailBitmapType8;
	static Bitmap thirtySecondNote;
	static Bitmap thirtySecondNotePart;
	static Bitmap thirtySecondNoteSelected;
	static Bitmap tieGrip;
	static Bitmap tieGripAlt;
	static Bitmap tripletBitmapAlt;
	static Bitmap tripletBitmapDown;
	static Bitmap tripletBitmapUp;
	static Bitmap wholeNote;
	static Bitmap wholeNoteHead;
	static Bitmap wholeNoteHeadAlt;
	static Bitmap wholeNoteHeadExtra;
	static Bitmap wholeNotePart;
	static Bitmap wholeNoteSelected;

	static Paint activeRectPaint;
	static Paint barNumberPaint;
	static Paint barNumberPaintAlt;
	static Paint beamHighlightPaint;
	static Paint beamPaint;
	static Paint beamPaintAlt;
	static Paint bitmapPaint;
	static Paint blockedRangeFillPaint;
	static Paint blockedRangePaint;
	static Paint borderPaint;
	static Paint columnPaint;
	static Paint composerPaint;
	static Paint currentBeamPaint;
	static Paint cursorPaint;
	static Paint fingerHighlight;
	static Paint guideLinePaint;
	static Paint guidePaint;
	static Paint headPaintA;
	static Paint headPaintB;
	static Paint headShadePaint;
	static Paint highlightGroupPaint;
	static Paint highlightHeadPaint;
	static Paint highlightLinePaint;
	static Paint highlightNotePaint;
	static Paint hoverPaint;
	static Paint hoverRectPaint;
	static Paint hoverShade;
	static Paint labelPaint;
	static Paint lineAltPaint;
	static Paint linePaint;
	static Paint linePaintAlt;
	static Paint notePaint;
	static Paint notePaintAlt;
	static Paint partBeamPaint;
	static Paint playCursorPaint;
	static Paint rangeFillPaint;
	static Paint rangePaint;
	static Paint rectPaint;
	static Paint selectPaint;
	static Paint selectShade;
	static Paint selectedBorderPaint;
	static Paint selectedLinePaint;
	static Paint selectedPaint;
	static Paint selectionPaint;
	static Paint shadePaint;
	static Paint slurPaint;
	static Paint slurPaintAlt;
	static Paint staffLinePaint;
	static Paint stemPaintAlt;
	static Paint subtitlePaint;
	static Paint titlePaint;

	static int bodyHeightType1;
	static int bodyHeightType2;
	static int bodyHeightType3;
	static int bodyHeightType4;
	static int bodyHeightType5;
	static int bodyHeightType6;
	static int bodyHeightType7;
	static int bodyHeightType8;
	static int bodyWidthType1;
	static int bodyWidthType2;
	static int bodyWidthType3;
	static int bodyWidthType4;
	static int bodyWidthType5;
	static int bodyWidthType6;
	static int bodyWidthType7;
	static int bodyWidthType8;
	static int flagUpOffset16;
	static int flagUpOffset32;
	static int flagUpOffset8;
	static int flagUpOffsetY16;
	static int flagUpOffsetY32;
	static int flagUpOffsetY8;
	static int iconHeightType1;
	static int iconHeightType2;
	static int iconHeightType3;
	static int iconHeightType4;
	static int iconHeightType5;
	static int iconHeightType6;
	static int iconHeightType7;
	static int iconHeightType8;
	static int lineSpacing;
	static int quintupletAltBitmapHeight;
	static int quintupletAltBitmapWidth;
	static int quintupletBitmapHeight;
	static int quintupletBitmapWidth;
	static int symbol1Height;
	static int symbol1HoverHeight;
	static int symbol1HoverWidth;
	static int symbol1Width;
	static int symbol2HoverRadius;
	static int symbol2Radius;
	static int symbol3Height;
	static int symbol3HoverHeight;
	static int symbol3HoverWidth;
	static int symbol3Width;
	static int symbol4Height;
	static int symbol4HoverHeight;
	static int symbol4HoverWidth;
	static int symbol4Width;
	static int symbol5Height;
	static int symbol5HoverHeight;
	static int symbol5HoverWidth;
	static int symbol5Width;
	static int symbol6Height;
	static int symbol6HoverHeight;
	static int symbol6HoverWidth;
	static int symbol6Width;
	static int symbol7Height;
	static int symbol7HoverHeight;
	static int symbol7HoverWidth;
	static int symbol7Width;
	static int symbol8Height;
	static int symbol8HoverHeight;
	static int symbol8HoverWidth;
	static int symbol8Width;
	static int symbol9Height;
	static int symbol9HoverHeight;
	static int symbol9HoverWidth;
	static int symbol9Width;
	static int tripletAltBitmapHeight;
	static int tripletAltBitmapWidth;
	static int tripletBitmapHeight;
	static int tripletBitmapWidth;

	static float accentOffset;
	static float accentOffsetY;
	static float accidentalOffset1;
	static float accidentalOffset1Y;
	static float accidentalOffset2;
	static float accidentalOffset2Y;
	static float accidentalOffset3;
	static float accidentalOffset3Y;
	static float accidentalOffset4;
	static float accidentalOffset4Y;
	static float accidentalOffset5;
	static float accidentalOffset5Y;
	static float accidentalSpace;
	static float accidentalSpaceAlt;
	static float altNoteHeadWidth;
	static float barNumberY;
	static float baseOffset;
	static float baseOffsetAlt;
	static float clefWidth;
	static float columnMargin;
	static float dotLeadA;
	static float dotLeadAltA;
	static float dotLeadAltB;
	static float dotLeadB;
	static float dotOffset;
	static float dotOffsetY;
	static float dotShiftDouble;
	static float dotShiftSingle;
	static float dotShiftYDouble;
	static float dotShiftYSingle;
	static float dotSize;
	static float fermataHeight;
	static float fermataWidth;
	static float flatGap;
	static float flatGapAlt;
	static float flatSpacing;
	static float flatStep;
	static float flatStepAlt;
	static float flatWidth;
	static float glyphInset;
	static float glyphOffset;
	static float graceOffset;
	static float graceOffsetY;
	static float headHeight;
	static float headInset;
	static float headInsetAlt;
	static float headWidth;
	static float hoverNoteHeadWidth;
	static float labelOffset;
	static float labelSize;
	static float lineGap;
	static float margin;
	static float marginLeft;
	static float marginLeftAlt;
	static float marginX;
	static float markPadX;
	static float noteHeadWidth;
	static float noteType1Width;
	static float noteType2Width;
	static float noteType4Width;
	static float noteWidth;
	static float partCursorTop;
	static float rowMargin;
	static float scaledNoteWidth;
	static float scoreCursorTop;
	static float scoreMargin;
	static float scrollMargin;
	static float selectedDotSize;
	static float selectedFermataHeight;
	static float selectedFermataWidth;
	static float selectedNoteWidth;
	static float sharpGap;
	static float sharpGapAlt;
	static float sharpSpacing;
	static float sharpStep;
	static float sharpStepAlt;
	static float sharpWidth;
	static float staffSpace;
	static float staffSpaceY;
	static float textScale;
	static float textUnit;
	static float unit;
	static float unitAlt;
	static float unitWidth;

	// Settings, persisted in the "settings" preferences by SettingsCheckListener.
	static boolean autoScrollWhenAddNote;
	static boolean drawTouchLine;
	static boolean highlightNewStuff;
	static boolean promptToneWhenAddNote;
	static boolean showBarNumbers;

	/** Staff kind per General MIDI program: 1 treble, 2 bass, 3 two staves (treble and bass), 4 alto. */
	static byte[] instrumentStaffTypes;
	/** The General MIDI program names, in their 16 families of 8. */
	static String[] instrumentNames;

	/** What the editor shows highlighted: a symbol, a list of symbols, a dynamic or a spanner. */
	static Object highlighted;
	/** The kind of highlighted, as ScoreTouchHandler and Slur read it back (1 to 9). */
	static int highlightType;

	static {
		initialize();
	}

	/**
	 * Reads the screen height and density, and makes the preview glyphs of KeySelectView and
	 * StaffConfigItemView, which depend on the screen only.
	 */
	static void initScreen(Activity activity) {
		Resources res = activity.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		previewSpace = screenHeight / 40f;
		previews.clear();

		clefBitmap = preview(res, CLEF_TREBLE);
		noteType1Image = clefBitmap;
		noteType2Image = preview(res, CLEF_BASS);
		noteType4Image = preview(res, CLEF_ALTO);
		sharpBitmap = preview(res, SHARP);
		sharpImage = sharpBitmap;
		flatBitmap = preview(res, FLAT);
		flatImage = flatBitmap;
		markerBitmap1 = preview(res, TIME_1);
		markerBitmap2 = preview(res, TIME_1 + 1);
		markerBitmap3 = preview(res, TIME_1 + 2);
		markerBitmap4 = preview(res, TIME_1 + 3);
		markerBitmap5 = preview(res, TIME_1 + 4);
		markerBitmap6 = preview(res, TIME_1 + 5);
		markerBitmap7 = preview(res, TIME_1 + 6);
		markerBitmap8 = preview(res, TIME_1 + 7);
		markerBitmap9 = preview(res, TIME_1 + 8);
		markerBitmap11 = preview(res, TIME_11);
		markerBitmap12 = preview(res, TIME_12);
	}

	/** Derives every metric from the screen (initScreen) and the zoom values. */
	static void initDimensions() {
		float k = previewSpace;
		lineGap = k;
		lineSpacing = Math.round(k);
		margin = k;
		marginX = k;
		sharpWidth = GLYPH_W[SHARP] * k;
		flatWidth = GLYPH_W[FLAT] * k;
		sharpSpacing = 0.2f * k;
		flatSpacing = 0.2f * k;
		clefWidth = GLYPH_W[CLEF_TREBLE] * k;
		noteType1Width = clefWidth;
		noteType2Width = GLYPH_W[CLEF_BASS] * k;
		noteType4Width = GLYPH_W[CLEF_ALTO] * k;
		textUnit = screenHeight / 60f;
		zoomMetrics();
	}

	/** Redoes the zoom-dependent metrics and text sizes after the zoom values changed. */
	static void refreshMetrics() {
		zoomMetrics();
		initTextPaints();
	}

	private static void zoomMetrics() {
		// The same line spacings as ScoreTouchHandler.layoutMetrics: lineSpacing in the part view,
		// staffSpacing in the score view.
		float l = screenHeight / ScoreTouchHandler.densityX;
		float s = screenHeight / ScoreTouchHandler.densityY;
		partSpace = l;
		scoreSpace = s;

		// note-head width
		unit = GLYPH_W[HEAD_QUARTER] * l;
		unitWidth = unit;
		staffSpace = unit;
		noteHeadWidth = unit;
		headWidth = unit;
		noteWidth = unit;
		unitAlt = GLYPH_W[HEAD_QUARTER] * s;
		staffSpaceY = unitAlt;
		hoverNoteHeadWidth = unitAlt;
		altNoteHeadWidth = unitAlt;
		headHeight = unitAlt;
		selectedNoteWidth = unitAlt;
		scaledNoteWidth = unitAlt;

		labelOffset = l;
		textScale = s;
		labelSize = s / 10f;

		// dots: the offsets are radii, the shifts the room a dot takes right of the head
		dotOffset = GLYPH_W[DOT] * l / 2f;
		dotSize = dotOffset;
		dotOffsetY = GLYPH_W[DOT] * s / 2f;
		selectedDotSize = dotOffsetY;
		dotShiftSingle = 1.5f * GLYPH_W[DOT] * l;
		dotShiftDouble = (GLYPH_W[DOT_DOUBLE] + GLYPH_W[DOT] / 2f) * l;
		dotShiftYSingle = 1.5f * GLYPH_W[DOT] * s;
		dotShiftYDouble = (GLYPH_W[DOT_DOUBLE] + GLYPH_W[DOT] / 2f) * s;
		dotLeadA = dotShiftSingle;
		dotLeadB = dotShiftDouble;
		dotLeadAltA = dotShiftYSingle;
		dotLeadAltB = dotShiftYDouble;

		// accidentals 1 sharp, 2 flat, 3 natural, 4 double sharp, 5 double flat: their widths
		accidentalOffset1 = GLYPH_W[SHARP] * l;
		accidentalOffset2 = GLYPH_W[FLAT] * l;
		accidentalOffset3 = GLYPH_W[NATURAL] * l;
		accidentalOffset4 = GLYPH_W[DOUBLE_SHARP] * l;
		accidentalOffset5 = GLYPH_W[DOUBLE_FLAT] * l;
		accidentalOffset1Y = GLYPH_W[SHARP] * s;
		accidentalOffset2Y = GLYPH_W[FLAT] * s;
		accidentalOffset3Y = GLYPH_W[NATURAL] * s;
		accidentalOffset4Y = GLYPH_W[DOUBLE_SHARP] * s;
		accidentalOffset5Y = GLYPH_W[DOUBLE_FLAT] * s;
		accidentalSpace = GLYPH_W[SHARP] * l + 0.2f * unit;
		accidentalSpaceAlt = GLYPH_W[SHARP] * s + 0.2f * unitAlt;

		// accent and fermata above a note: widths, and the height they take (markPadX)
		accentOffset = GLYPH_W[ACCENT] * l;
		accentOffsetY = GLYPH_W[ACCENT] * s;
		markPadX = GLYPH_H[ACCENT] * l;
		graceOffset = GLYPH_W[FERMATA] * l;
		graceOffsetY = GLYPH_W[FERMATA] * s;
		fermataWidth = GLYPH_W[FERMATA] * l;
		fermataHeight = GLYPH_H[FERMATA] * l;
		selectedFermataWidth = GLYPH_W[FERMATA] * s;
		selectedFermataHeight = GLYPH_H[FERMATA] * s;

		// heights of the down-stem flags, which are drawn above the stem end
		flagUpOffset8 = height(FLAG_DOWN_8, l);
		flagUpOffset16 = height(FLAG_DOWN_16, l);
		flagUpOffset32 = height(FLAG_DOWN_32, l);
		flagUpOffsetY8 = height(FLAG_DOWN_8, s);
		flagUpOffsetY16 = height(FLAG_DOWN_16, s);
		flagUpOffsetY32 = height(FLAG_DOWN_32, s);

		// ornaments 1 staccatissimo, 2 staccato, 3-4 tremolo, 5 trill, 6 mordent,
		// 7 inverted mordent, 8 turn, 9 inverted turn
		symbol1Width = width(STACCATISSIMO, l);
		symbol1Height = height(STACCATISSIMO, l);
		symbol1HoverWidth = width(STACCATISSIMO, s);
		symbol1HoverHeight = height(STACCATISSIMO, s);
		symbol2Radius = Math.max(1, Math.round(0.2f * l));
		symbol2HoverRadius = Math.max(1, Math.round(0.2f * s));
		symbol3Width = width(TREMOLO_1, l);
		symbol3Height = height(TREMOLO_1, l);
		symbol3HoverWidth = width(TREMOLO_1, s);
		symbol3HoverHeight = height(TREMOLO_1, s);
		symbol4Width = width(TREMOLO_2, l);
		symbol4Height = height(TREMOLO_2, l);
		symbol4HoverWidth = width(TREMOLO_2, s);
		symbol4HoverHeight = height(TREMOLO_2, s);
		symbol5Width = width(TRILL, l);
		symbol5Height = height(TRILL, l);
		symbol5HoverWidth = width(TRILL, s);
		symbol5HoverHeight = height(TRILL, s);
		symbol6Width = width(MORDENT, l);
		symbol6Height = height(MORDENT, l);
		symbol6HoverWidth = width(MORDENT, s);
		symbol6HoverHeight = height(MORDENT, s);
		symbol7Width = width(INVERTED_MORDENT, l);
		symbol7Height = height(INVERTED_MORDENT, l);
		symbol7HoverWidth = width(INVERTED_MORDENT, s);
		symbol7HoverHeight = height(INVERTED_MORDENT, s);
		symbol8Width = width(TURN, l);
		symbol8Height = height(TURN, l);
		symbol8HoverWidth = width(TURN, s);
		symbol8HoverHeight = height(TURN, s);
		symbol9Width = width(INVERTED_TURN, l);
		symbol9Height = height(INVERTED_TURN, l);
		symbol9HoverWidth = width(INVERTED_TURN, s);
		symbol9HoverHeight = height(INVERTED_TURN, s);

		tripletBitmapWidth = width(TUPLET_3, l);
		tripletBitmapHeight = height(TUPLET_3, l);
		tripletAltBitmapWidth = width(TUPLET_3, s);
		tripletAltBitmapHeight = height(TUPLET_3, s);
		quintupletBitmapWidth = width(TUPLET_5, l);
		quintupletBitmapHeight = height(TUPLET_5, l);
		quintupletAltBitmapWidth = width(TUPLET_5, s);
		quintupletAltBitmapHeight = height(TUPLET_5, s);

		// dynamics 1 mf, 2 f, 3 ff, 4 fff, 5 mp, 6 p, 7 pp, 8 ppp
		bodyWidthType1 = width(DYNAMIC_MF, l);
		bodyWidthType2 = width(DYNAMIC_MF + 1, l);
		bodyWidthType3 = width(DYNAMIC_MF + 2, l);
		bodyWidthType4 = width(DYNAMIC_MF + 3, l);
		bodyWidthType5 = width(DYNAMIC_MF + 4, l);
		bodyWidthType6 = width(DYNAMIC_MF + 5, l);
		bodyWidthType7 = width(DYNAMIC_MF + 6, l);
		bodyWidthType8 = width(DYNAMIC_MF + 7, l);
		bodyHeightType1 = height(DYNAMIC_MF, l);
		bodyHeightType2 = bodyHeightType1;
		bodyHeightType3 = bodyHeightType1;
		bodyHeightType4 = bodyHeightType1;
		bodyHeightType5 = bodyHeightType1;
		bodyHeightType6 = bodyHeightType1;
		bodyHeightType7 = bodyHeightType1;
		bodyHeightType8 = bodyHeightType1;
		iconHeightType1 = height(DYNAMIC_MF, s);
		iconHeightType2 = iconHeightType1;
		iconHeightType3 = iconHeightType1;
		iconHeightType4 = iconHeightType1;
		iconHeightType5 = iconHeightType1;
		iconHeightType6 = iconHeightType1;
		iconHeightType7 = iconHeightType1;
		iconHeightType8 = iconHeightType1;

		// row header: key signature steps and gaps, room for the time signature, first note
		sharpStep = GLYPH_W[SHARP] * l;
		flatStep = GLYPH_W[FLAT] * l;
		sharpGap = 0.2f * l;
		flatGap = 0.2f * l;
		sharpStepAlt = GLYPH_W[SHARP] * s;
		flatStepAlt = GLYPH_W[FLAT] * s;
		sharpGapAlt = 0.2f * s;
		flatGapAlt = 0.2f * s;
		marginLeft = 2.5f * unit;
		marginLeftAlt = 2.5f * unitAlt;
		baseOffset = 1.5f * unit;
		baseOffsetAlt = 1.5f * unitAlt;
		// radius of the repeat dots
		headInset = 0.25f * l;
		headInsetAlt = 0.25f * s;
		// brace and bracket left of the score-view staves
		glyphInset = unitAlt;
		glyphOffset = s / 2f;

		// scrolling: margins kept left of a bar, the label margin before the first score row
		columnMargin = 2f * unit;
		rowMargin = 2f * unitAlt;
		scrollMargin = unit;
		scoreMargin = 15f * unitAlt;
		// The part-view scroll thumb fills the strip below ScoreTouchHandler.bottomGuideY; the
		// score-view one is a bar one line spacing high.
		partCursorTop = screenHeight - (screenHeight - 4f * l) / 4f;
		scoreCursorTop = screenHeight - s;
		// bar numbers one line spacing above the centred part staff
		barNumberY = screenHeight / 2f - 3f * l;
	}

	static void initPaints() {
		float line = Math.max(1f, density);

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		staffLinePaint = stroke(Color.BLACK, line);
		linePaint = stroke(Color.BLACK, line);
		linePaint.setStyle(Paint.Style.FILL);
		lineAltPaint = stroke(Color.GRAY, line);
		linePaintAlt = stroke(HIGHLIGHT, line);
		selectedLinePaint = stroke(Color.BLACK, line);
		stemPaintAlt = stroke(HIGHLIGHT, line);
		notePaint = stroke(Color.BLACK, line);
		notePaintAlt = stroke(Color.BLACK, 1.5f * line);
		guidePaint = stroke(Color.BLACK, line);

		// the partner staff of the part view is drawn faded
		headPaintA = new Paint(Paint.FILTER_BITMAP_FLAG);
		headPaintA.setAlpha(90);
		headPaintB = stroke(Color.LTGRAY, 1.5f * line);
		headShadePaint = stroke(Color.LTGRAY, line);

		// the highlighted item: bitmaps tinted, lines in the highlight colour
		highlightHeadPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		highlightHeadPaint.setColorFilter(new PorterDuffColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_IN));
		highlightNotePaint = stroke(HIGHLIGHT, 1.5f * line);
		highlightGroupPaint = stroke(HIGHLIGHT, 1.5f * line);
		highlightLinePaint = stroke(HIGHLIGHT, line);

		// Beams are closed shapes and need the fill; the tuplet brackets drawn with the same two
		// paints are open paths, which the fill closes into small wedges. The tuplet-only paints
		// stroke.
		beamPaint = fill(Color.BLACK);
		beamPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		beamPaintAlt = fill(Color.LTGRAY);
		beamPaintAlt.setStyle(Paint.Style.FILL_AND_STROKE);
		beamHighlightPaint = stroke(HIGHLIGHT, 1.5f * line);
		currentBeamPaint = stroke(HIGHLIGHT, line);
		partBeamPaint = stroke(HIGHLIGHT, 1.5f * line);

		// slurs and ties are closed crescents
		slurPaint = fill(Color.BLACK);
		slurPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		slurPaintAlt = fill(Color.LTGRAY);
		slurPaintAlt.setStyle(Paint.Style.FILL_AND_STROKE);
		selectedPaint = fill(HIGHLIGHT);
		selectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		rectPaint = stroke(Color.LTGRAY, line);
		hoverRectPaint = fill(0x30216FE0);
		activeRectPaint = fill(0x60216FE0);
		borderPaint = stroke(Color.LTGRAY, line);
		selectedBorderPaint = stroke(HIGHLIGHT, line);
		hoverPaint = fill(0x40216FE0);
		selectionPaint = stroke(HIGHLIGHT, 2f * line);

		rangePaint = stroke(HIGHLIGHT, line);
		rangeFillPaint = fill(0x30216FE0);
		blockedRangePaint = stroke(Color.RED, line);
		blockedRangeFillPaint = fill(0x30FF0000);
		selectPaint = fill(0x40216FE0);
		selectShade = fill(0x20216FE0);
		shadePaint = fill(0x30808080);
		hoverShade = fill(0x30FF8000);
		columnPaint = fill(0x30FFD000);
		cursorPaint = fill(0x40808080);
		playCursorPaint = stroke(Color.RED, 2f * line);
		guideLinePaint = stroke(0x80216FE0, line);
		// the bar of a staff bracket
		fingerHighlight = fill(Color.BLACK);
	}

	static void initTextPaints() {
		titlePaint = text(4f * textUnit, Paint.Align.CENTER, Typeface.BOLD);
		subtitlePaint = text(2.5f * textUnit, Paint.Align.CENTER, Typeface.NORMAL);
		composerPaint = text(2f * textUnit, Paint.Align.CENTER, Typeface.NORMAL);
		labelPaint = text(1.4f * scoreSpace, Paint.Align.RIGHT, Typeface.NORMAL);
		barNumberPaint = text(1.2f * scoreSpace, Paint.Align.LEFT, Typeface.ITALIC);
		barNumberPaintAlt = text(partSpace, Paint.Align.LEFT, Typeface.ITALIC);
	}

	/** Reads the settings and the zoom values that the settings screen writes. */
	static void loadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		showBarNumbers = settings.getBoolean("displaymeasurenumber", true);
		highlightNewStuff = settings.getBoolean("highligntnewstuff", true);
		drawTouchLine = settings.getBoolean("drawtouchline", true);
		autoScrollWhenAddNote = settings.getBoolean("automaticallyscrollwhenaddnote", true);
		promptToneWhenAddNote = settings.getBoolean("prompttonewhenaddnote", true);
		ScoreTouchHandler.densityX = settings.getFloat("scaleonestaff", 15.0f);
		ScoreTouchHandler.densityY = settings.getFloat("scalescoreview", 40.0f);
	}

	/**
	 * Does the main menu's loading (LoadingThread) for an editor that starts without it: opened
	 * from another app, or restarted after its process was ended.
	 */
	static void prepare(Activity activity) {
		initScreen(activity);
		loadSettings(activity);
		initDimensions();
		initPaints();
		initTextPaints();
	}

	/** Decodes the glyph sources and makes the editor's bitmaps at the current metrics. */
	static void load(Context context) {
		Resources res = context.getResources();
		Bitmap[] sources = new Bitmap[GLYPH_IDS.length];
		for (int i = 0; i < GLYPH_IDS.length; i++) {
			sources[i] = BitmapFactory.decodeResource(res, GLYPH_IDS[i]);
		}
		images = sources;
		refreshResources();
	}

	/** Remakes the editor's bitmaps at the current metrics; nothing to do before load. */
	static void refreshResources() {
		if (images == null) {
			return;
		}
		float l = partSpace;
		float s = scoreSpace;
		// the bitmaps of an earlier size are left to whoever still draws them
		made.clear();

		wholeNoteHead = glyph(HEAD_WHOLE, l);
		wholeNoteHeadAlt = wholeNoteHead;
		wholeNoteHeadExtra = glyph(HEAD_WHOLE, s);
		halfNoteHead = glyph(HEAD_HALF, l);
		halfNoteHeadAlt = halfNoteHead;
		halfNoteHeadExtra = glyph(HEAD_HALF, s);
		quarterNoteHead = glyph(HEAD_QUARTER, l);
		quarterNoteHeadAlt = quarterNoteHead;
		quarterNoteHeadExtra = glyph(HEAD_QUARTER, s);

		flagUp8 = glyph(FLAG_UP_8, l);
		flagUpMini8 = flagUp8;
		flagUpAlt8 = glyph(FLAG_UP_8, s);
		flagUp16 = glyph(FLAG_UP_16, l);
		flagUpMini16 = flagUp16;
		flagUpAlt16 = glyph(FLAG_UP_16, s);
		flagUp32 = glyph(FLAG_UP_32, l);
		flagUpMini32 = flagUp32;
		flagUpAlt32 = glyph(FLAG_UP_32, s);
		flagDown8 = glyph(FLAG_DOWN_8, l);
		flagDownMini8 = flagDown8;
		flagDownAlt8 = glyph(FLAG_DOWN_8, s);
		flagDown16 = glyph(FLAG_DOWN_16, l);
		flagDownMini16 = flagDown16;
		flagDownAlt16 = glyph(FLAG_DOWN_16, s);
		flagDown32 = glyph(FLAG_DOWN_32, l);
		flagDownMini32 = flagDown32;
		flagDownAlt32 = glyph(FLAG_DOWN_32, s);

		dotSingle = glyph(DOT, l);
		dotSingleAlt = dotSingle;
		dotSingleY = glyph(DOT, s);
		dotDouble = glyph(DOT_DOUBLE, l);
		dotDoubleAlt = dotDouble;
		dotDoubleY = glyph(DOT_DOUBLE, s);
		dot = dotSingle;
		dotPart = dotSingle;
		dotSelected = dotSingleY;
		doubleDot = dotDouble;
		doubleDotPart = dotDouble;
		doubleDotSelected = dotDoubleY;

		accidentalImage1 = glyph(SHARP, l);
		accidentalImage2 = glyph(FLAT, l);
		accidentalImage3 = glyph(NATURAL, l);
		accidentalImage4 = glyph(DOUBLE_SHARP, l);
		accidentalImage5 = glyph(DOUBLE_FLAT, l);
		accidentalImageAlt1 = accidentalImage1;
		accidentalImageAlt2 = accidentalImage2;
		accidentalImageAlt3 = accidentalImage3;
		accidentalImageAlt4 = accidentalImage4;
		accidentalImageAlt5 = accidentalImage5;
		accidentalImage1Y = glyph(SHARP, s);
		accidentalImage2Y = glyph(FLAT, s);
		accidentalImage3Y = glyph(NATURAL, s);
		accidentalImage4Y = glyph(DOUBLE_SHARP, s);
		accidentalImage5Y = glyph(DOUBLE_FLAT, s);

		accentImage = glyph(ACCENT, l);
		accentImageAlt = accentImage;
		accentImageY = glyph(ACCENT, s);
		graceImage = glyph(FERMATA, l);
		graceImageAlt = graceImage;
		graceImageY = glyph(FERMATA, s);
		fermata = graceImage;
		fermataPart = graceImage;
		fermataSelected = graceImageY;

		noteHead = glyph(GRACE_HEAD, l);
		noteHeadAlt = noteHead;
		noteHeadExtra = glyph(GRACE_HEAD, s);
		flagBitmap = glyph(GRACE_FLAG, l);
		flagBitmapAlt = flagBitmap;
		flagBitmapExtra = glyph(GRACE_FLAG, s);

		wholeNote = glyph(REST_WHOLE, l);
		wholeNotePart = wholeNote;
		wholeNoteSelected = glyph(REST_WHOLE, s);
		halfNote = glyph(REST_HALF, l);
		halfNotePart = halfNote;
		halfNoteSelected = glyph(REST_HALF, s);
		quarterNote = glyph(REST_QUARTER, l);
		quarterNotePart = quarterNote;
		quarterNoteSelected = glyph(REST_QUARTER, s);
		eighthNote = glyph(REST_8, l);
		eighthNotePart = eighthNote;
		eighthNoteSelected = glyph(REST_8, s);
		sixteenthNote = glyph(REST_16, l);
		sixteenthNotePart = sixteenthNote;
		sixteenthNoteSelected = glyph(REST_16, s);
		thirtySecondNote = glyph(REST_32, l);
		thirtySecondNotePart = thirtySecondNote;
		thirtySecondNoteSelected = glyph(REST_32, s);

		// row headers: clefs, key signatures, time signatures, repeat dots (the non-Alt ones
		// are the score view's)
		headWhole = glyph(CLEF_TREBLE, s);
		headWholeAlt = glyph(CLEF_TREBLE, l);
		headHalf = glyph(CLEF_BASS, s);
		headHalfAlt = glyph(CLEF_BASS, l);
		headQuarter = glyph(CLEF_ALTO, s);
		headQuarterAlt = glyph(CLEF_ALTO, l);
		sharpBmp = glyph(SHARP, s);
		sharpBmpAlt = accidentalImage1;
		flatBmp = glyph(FLAT, s);
		flatBmpAlt = accidentalImage2;
		artic1 = glyph(TIME_1, s);
		artic2 = glyph(TIME_1 + 1, s);
		artic3 = glyph(TIME_1 + 2, s);
		artic4 = glyph(TIME_1 + 3, s);
		artic5 = glyph(TIME_1 + 4, s);
		artic6 = glyph(TIME_1 + 5, s);
		artic7 = glyph(TIME_1 + 6, s);
		artic8 = glyph(TIME_1 + 7, s);
		artic9 = glyph(TIME_1 + 8, s);
		artic11 = glyph(TIME_11, s);
		artic12 = glyph(TIME_12, s);
		artic1Alt = glyph(TIME_1, l);
		artic2Alt = glyph(TIME_1 + 1, l);
		artic3Alt = glyph(TIME_1 + 2, l);
		artic4Alt = glyph(TIME_1 + 3, l);
		artic5Alt = glyph(TIME_1 + 4, l);
		artic6Alt = glyph(TIME_1 + 5, l);
		artic7Alt = glyph(TIME_1 + 6, l);
		artic8Alt = glyph(TIME_1 + 7, l);
		artic9Alt = glyph(TIME_1 + 8, l);
		artic11Alt = glyph(TIME_11, l);
		artic12Alt = glyph(TIME_12, l);
		tieGrip = sized(DOT, 2f * headInsetAlt, 2f * headInsetAlt);
		tieGripAlt = sized(DOT, 2f * headInset, 2f * headInset);
		restBmp = glyph(BRACE, s);
		beamStartBmp = glyph(BRACKET_TOP, s);
		beamEndBmp = glyph(BRACKET_BOTTOM, s);

		tripletBitmapUp = glyph(TUPLET_3, l);
		tripletBitmapDown = tripletBitmapUp;
		tripletBitmapAlt = glyph(TUPLET_3, s);
		quintupletBitmapUp = glyph(TUPLET_5, l);
		quintupletBitmapDown = quintupletBitmapUp;
		quintupletBitmapAlt = glyph(TUPLET_5, s);

		symbol1Bitmap = glyph(STACCATISSIMO, l);
		symbol1AltBitmap = symbol1Bitmap;
		symbol1HoverBitmap = glyph(STACCATISSIMO, s);
		symbol1UpBitmap = glyph(STACCATISSIMO_UP, l);
		symbol1UpAltBitmap = symbol1UpBitmap;
		symbol1UpHoverBitmap = glyph(STACCATISSIMO_UP, s);
		symbol2Bitmap = sized(DOT, 2 * symbol2Radius, 2 * symbol2Radius);
		symbol2AltBitmap = symbol2Bitmap;
		symbol2HoverBitmap = sized(DOT, 2 * symbol2HoverRadius, 2 * symbol2HoverRadius);
		symbol3Bitmap = glyph(TREMOLO_1, l);
		symbol3AltBitmap = symbol3Bitmap;
		symbol3HoverBitmap = glyph(TREMOLO_1, s);
		symbol4Bitmap = glyph(TREMOLO_2, l);
		symbol4AltBitmap = symbol4Bitmap;
		symbol4HoverBitmap = glyph(TREMOLO_2, s);
		symbol5Bitmap = glyph(TRILL, l);
		symbol5AltBitmap = symbol5Bitmap;
		symbol5HoverBitmap = glyph(TRILL, s);
		symbol6Bitmap = glyph(MORDENT, l);
		symbol6AltBitmap = symbol6Bitmap;
		symbol6HoverBitmap = glyph(MORDENT, s);
		symbol7Bitmap = glyph(INVERTED_MORDENT, l);
		symbol7AltBitmap = symbol7Bitmap;
		symbol7HoverBitmap = glyph(INVERTED_MORDENT, s);
		symbol8Bitmap = glyph(TURN, l);
		symbol8AltBitmap = symbol8Bitmap;
		symbol8HoverBitmap = glyph(TURN, s);
		symbol9Bitmap = glyph(INVERTED_TURN, l);
		symbol9AltBitmap = symbol9Bitmap;
		symbol9HoverBitmap = glyph(INVERTED_TURN, s);

		// dynamics: head in the part view, body the same highlighted (ComposerNote draws it with
		// the plain bitmapPaint), tail in the score view
		headBitmapType1 = glyph(DYNAMIC_MF, l);
		headBitmapType2 = glyph(DYNAMIC_MF + 1, l);
		headBitmapType3 = glyph(DYNAMIC_MF + 2, l);
		headBitmapType4 = glyph(DYNAMIC_MF + 3, l);
		headBitmapType5 = glyph(DYNAMIC_MF + 4, l);
		headBitmapType6 = glyph(DYNAMIC_MF + 5, l);
		headBitmapType7 = glyph(DYNAMIC_MF + 6, l);
		headBitmapType8 = glyph(DYNAMIC_MF + 7, l);
		bodyBitmapType1 = tinted(headBitmapType1);
		bodyBitmapType2 = tinted(headBitmapType2);
		bodyBitmapType3 = tinted(headBitmapType3);
		bodyBitmapType4 = tinted(headBitmapType4);
		bodyBitmapType5 = tinted(headBitmapType5);
		bodyBitmapType6 = tinted(headBitmapType6);
		bodyBitmapType7 = tinted(headBitmapType7);
		bodyBitmapType8 = tinted(headBitmapType8);
		tailBitmapType1 = glyph(DYNAMIC_MF, s);
		tailBitmapType2 = glyph(DYNAMIC_MF + 1, s);
		tailBitmapType3 = glyph(DYNAMIC_MF + 2, s);
		tailBitmapType4 = glyph(DYNAMIC_MF + 3, s);
		tailBitmapType5 = glyph(DYNAMIC_MF + 4, s);
		tailBitmapType6 = glyph(DYNAMIC_MF + 5, s);
		tailBitmapType7 = glyph(DYNAMIC_MF + 6, s);
		tailBitmapType8 = glyph(DYNAMIC_MF + 7, s);
	}

	/** Recycles every bitmap; the main menu calls it before ending the process. */
	static void release() {
		for (Bitmap bitmap : previews) {
			bitmap.recycle();
		}
		previews.clear();
		for (Bitmap bitmap : made) {
			bitmap.recycle();
		}
		made.clear();
		if (images != null) {
			for (Bitmap source : images) {
				source.recycle();
			}
			images = null;
		}
	}

	/** Fills the instrument tables; they need no Context. */
	static void initialize() {
		instrumentNames = new String[] {
				// Piano
				"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano",
				"Honky-tonk Piano", "Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
				// Chromatic Percussion
				"Celesta", "Glockenspiel", "Music Box", "Vibraphone", "Marimba", "Xylophone",
				"Tubular Bells", "Dulcimer",
				// Organ
				"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ",
				"Accordion", "Harmonica", "Tango Accordion",
				// Guitar
				"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)",
				"Electric Guitar (clean)", "Electric Guitar (muted)", "Overdriven Guitar",
				"Distortion Guitar", "Guitar Harmonics",
				// Bass
				"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
				"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
				// Strings
				"Violin", "Viola", "Cello", "Contrabass", "Tremolo Strings", "Pizzicato Strings",
				"Orchestral Harp", "Timpani",
				// Ensemble
				"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
				"Choir Aahs", "Voice Oohs", "Synth Voice", "Orchestra Hit",
				// Brass
				"Trumpet", "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section",
				"Synth Brass 1", "Synth Brass 2",
				// Reed
				"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn",
				"Bassoon", "Clarinet",
				// Pipe
				"Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle",
				"Ocarina",
				// Synth Lead
				"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
				"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
				// Synth Pad
				"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
				"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
				// Synth Effects
				"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
				"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
				// Ethnic
				"Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle", "Shanai",
				// Percussive
				"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum", "Melodic Tom",
				"Synth Drum", "Reverse Cymbal",
				// Sound Effects
				"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet", "Telephone Ring",
				"Helicopter", "Applause", "Gunshot" };
		// Keyboards, organs, accordions and the harp take two staves; bass instruments the bass
		// clef; the viola the alto clef; all others the treble clef.
		instrumentStaffTypes = new byte[] {
				3, 3, 3, 3, 3, 3, 3, 3, // Piano
				3, 1, 1, 1, 1, 1, 1, 1, // Chromatic Percussion
				3, 3, 3, 3, 3, 3, 1, 3, // Organ
				1, 1, 1, 1, 1, 1, 1, 1, // Guitar
				2, 2, 2, 2, 2, 2, 2, 2, // Bass
				1, 4, 2, 2, 1, 1, 3, 2, // Strings
				1, 1, 1, 1, 1, 1, 1, 1, // Ensemble
				1, 2, 2, 1, 1, 1, 1, 1, // Brass
				1, 1, 1, 1, 1, 1, 2, 1, // Reed
				1, 1, 1, 1, 1, 1, 1, 1, // Pipe
				1, 1, 1, 1, 1, 1, 1, 2, // Synth Lead
				1, 1, 1, 1, 1, 1, 1, 1, // Synth Pad
				1, 1, 1, 1, 1, 1, 1, 1, // Synth Effects
				1, 1, 1, 1, 1, 1, 1, 1, // Ethnic
				1, 1, 1, 1, 2, 2, 2, 1, // Percussive
				1, 1, 1, 1, 1, 1, 1, 1 }; // Sound Effects
	}

	/**
	 * Highlights a newly added or changed item, when the "highlight new stuff" setting is on. The
	 * kind tells how it is drawn: 1, 3, 6, 7 a symbol, 2 a list of symbols, 4 a list of slurs, 8 a
	 * dynamic, 9 a spanner.
	 */
	static void setHighlight(Object target, int kind) {
		if (highlightNewStuff) {
			highlighted = target;
			highlightType = kind;
		}
	}

	/** Drops the highlight, e.g. when its item is removed or the history changes. */
	static void clearHighlight() {
		highlighted = null;
		highlightType = 0;
	}

	static float maxValue(float[] values) {
		float max = values[0];
		for (float value : values) {
			if (value > max) {
				max = value;
			}
		}
		return max;
	}

	/** The about dialog: application name and version. */
	static void showDialog(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(context)
				.setTitle(R.string.settings_about)
				.setMessage(context.getString(R.string.app_name) + " " + version)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	private static int width(int glyph, float space) {
		return Math.max(1, Math.round(GLYPH_W[glyph] * space));
	}

	private static int height(int glyph, float space) {
		return Math.max(1, Math.round(GLYPH_H[glyph] * space));
	}

	/** The glyph at the given line spacing. */
	private static Bitmap glyph(int glyph, float space) {
		return sized(glyph, width(glyph, space), height(glyph, space));
	}

	private static Bitmap sized(int glyph, float width, float height) {
		Bitmap bitmap = Bitmap.createScaledBitmap(images[glyph], Math.max(1, Math.round(width)),
				Math.max(1, Math.round(height)), true);
		made.add(bitmap);
		return bitmap;
	}

	/** A preview glyph, decoded from its resource and sized to the preview line spacing. */
	private static Bitmap preview(Resources res, int glyph) {
		Bitmap source = BitmapFactory.decodeResource(res, GLYPH_IDS[glyph]);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, width(glyph, previewSpace),
				height(glyph, previewSpace), true);
		if (bitmap != source) {
			source.recycle();
		}
		previews.add(bitmap);
		return bitmap;
	}

	/** A copy of the bitmap in the highlight colour. */
	private static Bitmap tinted(Bitmap bitmap) {
		Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_IN));
		new Canvas(copy).drawBitmap(bitmap, 0, 0, paint);
		made.add(copy);
		return copy;
	}

	private static Paint stroke(int color, float width) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		return paint;
	}

	private static Paint fill(int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		return paint;
	}

	private static Paint text(float size, Paint.Align align, int style) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		paint.setTypeface(Typeface.defaultFromStyle(style));
		return paint;
	}
}
