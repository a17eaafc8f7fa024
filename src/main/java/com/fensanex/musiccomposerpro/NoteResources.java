/*
 * Holds process-wide static drawing state that the views read directly, so every activity sees the
 * latest values. Setup must run in order. initScreen fixes screenHeight, density and previewSpace,
 * and loadSettings fills the two zoom values on ScoreTouchHandler. initDimensions and zoomMetrics
 * turn those into metrics, initPaints and initTextPaints build the paints, and load decodes the
 * glyph sources that refreshResources scales. After a zoom change, refreshMetrics and then
 * refreshResources redo the sizes. release recycles the bitmaps tracked in previews, made and
 * images.
 */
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
 * Part-view sizes scale with the part line spacing (screen height / ScoreTouchHandler.scaleOneStaff),
 * score-view sizes with the score line spacing (screen height / scaleScoreView), and the previews of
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

	/**
	 * Drawable ids in glyph-index order, 62 entries. Each index constant must match its position
	 * here and in GLYPH_W and GLYPH_H, because width, height and sized index all three arrays with
	 * the same number. The digits 1 to 9 sit at TIME_1 to TIME_1 + 8 (29 to 37), and the dynamics
	 * at DYNAMIC_MF to DYNAMIC_MF + 7 (51 to 58). Callers add to those two constants instead of
	 * naming each glyph, so both runs must stay contiguous.
	 */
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
	/**
	 * Heights in line spacings, by glyph index. The treble clef (26) is 7 spacings high and 2.6
	 * wide, so at a spacing of 40 pixels it becomes a 104 by 280 bitmap; the brace (59) is 16
	 * spacings high.
	 */
	private static final float[] GLYPH_H = { 1.0f, 1.0f, 1.0f, 2.5f, 3.0f, 3.5f, 2.5f, 3.0f,
			3.5f, 0.34f, 0.34f, 3.0f, 2.1f, 3.0f, 1.0f, 2.1f, 1.2f, 1.2f, 0.5f, 1.0f, 1.0f, 1.0f,
			2.5f, 2.0f, 3.0f, 4.0f, 7.0f, 3.2f, 4.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f, 2.0f,
			2.0f, 2.0f, 2.0f, 2.0f, 1.2f, 1.2f, 1.0f, 1.0f, 0.6f, 1.0f, 1.4f, 0.8f, 0.8f, 0.8f,
			0.8f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 1.2f, 16.0f, 0.5f, 0.5f };

	/**
	 * The one highlight colour that initPaints and tinted give to highlighted lines, heads and
	 * dynamics.
	 */
	private static final int HIGHLIGHT = Color.rgb(0x21, 0x6F, 0xE0);

	private static int screenHeight;
	/**
	 * Display density from initScreen; initPaints uses it as the line width, with a floor of 1
	 * pixel.
	 */
	private static float density;
	// line spacings: part view, score view, previews
	private static float partSpace;
	private static float scoreSpace;
	/**
	 * A fortieth of the screen height, set by initScreen. initDimensions bases its fixed,
	 * zoom-independent metrics on it as well.
	 */
	private static float previewSpace;
	// the bitmaps made here, so that release can recycle them: the previews and the editor's
	private static final ArrayList<Bitmap> previews = new ArrayList<Bitmap>();
	/**
	 * refreshResources empties this list without recycling, so release recycles the bitmaps made
	 * since the last refresh and no earlier ones.
	 */
	private static final ArrayList<Bitmap> made = new ArrayList<Bitmap>();

	/** The decoded glyph sources; null until load has run. */
	static Bitmap[] images;

	/**
	 * These bitmaps stay null until refreshResources runs, or initScreen for the preview ones.
	 * Plain names are mostly at part spacing and the Y, Extra, Selected and Hover ones at score
	 * spacing. Clefs, time digits and key-signature accidentals are the reverse: their Alt bitmaps
	 * are at part spacing. Many names are aliases of one bitmap, so recycling through one field
	 * recycles the others.
	 */
	static Bitmap accentImage;
	static Bitmap accentImageAlt;
	static Bitmap accentImageY;
	static Bitmap accidentalSharp;
	static Bitmap accidentalSharpY;
	static Bitmap accidentalFlat;
	static Bitmap accidentalFlatY;
	static Bitmap accidentalNatural;
	static Bitmap accidentalNaturalY;
	static Bitmap accidentalDoubleSharp;
	static Bitmap accidentalDoubleSharpY;
	static Bitmap accidentalDoubleFlat;
	static Bitmap accidentalDoubleFlatY;
	static Bitmap accidentalSharpAlt;
	static Bitmap accidentalFlatAlt;
	static Bitmap accidentalNaturalAlt;
	static Bitmap accidentalDoubleSharpAlt;
	static Bitmap accidentalDoubleFlatAlt;
	static Bitmap timeDigit1;
	static Bitmap timeDigit11;
	static Bitmap timeDigit11Alt;
	static Bitmap timeDigit12;
	static Bitmap timeDigit12Alt;
	static Bitmap timeDigit1Alt;
	static Bitmap timeDigit2;
	static Bitmap timeDigit2Alt;
	static Bitmap timeDigit3;
	static Bitmap timeDigit3Alt;
	static Bitmap timeDigit4;
	static Bitmap timeDigit4Alt;
	static Bitmap timeDigit5;
	static Bitmap timeDigit5Alt;
	static Bitmap timeDigit6;
	static Bitmap timeDigit6Alt;
	static Bitmap timeDigit7;
	static Bitmap timeDigit7Alt;
	static Bitmap timeDigit8;
	static Bitmap timeDigit8Alt;
	static Bitmap timeDigit9;
	static Bitmap timeDigit9Alt;
	static Bitmap bracketBottomBmp;
	static Bitmap bracketTopBmp;
	static Bitmap dynamicMfTinted;
	static Bitmap dynamicFTinted;
	static Bitmap dynamicFfTinted;
	static Bitmap dynamicFffTinted;
	static Bitmap dynamicMpTinted;
	static Bitmap dynamicPTinted;
	static Bitmap dynamicPpTinted;
	static Bitmap dynamicPppTinted;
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
	static Bitmap eighthRest;
	static Bitmap eighthRestPart;
	static Bitmap eighthRestSelected;
	static Bitmap fermata;
	static Bitmap fermataPart;
	static Bitmap fermataSelected;
	static Bitmap graceFlag;
	static Bitmap graceFlagAlt;
	static Bitmap graceFlagExtra;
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
	static Bitmap fermataImage;
	static Bitmap fermataImageAlt;
	static Bitmap fermataImageY;
	static Bitmap halfRest;
	static Bitmap halfNoteHead;
	static Bitmap halfNoteHeadAlt;
	static Bitmap halfNoteHeadExtra;
	static Bitmap halfRestPart;
	static Bitmap halfRestSelected;
	static Bitmap dynamicMf;
	static Bitmap dynamicF;
	static Bitmap dynamicFf;
	static Bitmap dynamicFff;
	static Bitmap dynamicMp;
	static Bitmap dynamicP;
	static Bitmap dynamicPp;
	static Bitmap dynamicPpp;
	static Bitmap bassClef;
	static Bitmap bassClefAlt;
	static Bitmap altoClef;
	static Bitmap altoClefAlt;
	static Bitmap trebleClef;
	static Bitmap trebleClefAlt;
	static Bitmap previewDigit1;
	static Bitmap previewDigit11;
	static Bitmap previewDigit12;
	static Bitmap previewDigit2;
	static Bitmap previewDigit3;
	static Bitmap previewDigit4;
	static Bitmap previewDigit5;
	static Bitmap previewDigit6;
	static Bitmap previewDigit7;
	static Bitmap previewDigit8;
	static Bitmap previewDigit9;
	static Bitmap graceHead;
	static Bitmap graceHeadAlt;
	static Bitmap graceHeadExtra;
	static Bitmap previewTrebleClef;
	static Bitmap previewBassClef;
	static Bitmap previewAltoClef;
	static Bitmap quarterRest;
	static Bitmap quarterNoteHead;
	static Bitmap quarterNoteHeadAlt;
	static Bitmap quarterNoteHeadExtra;
	static Bitmap quarterRestPart;
	static Bitmap quarterRestSelected;
	static Bitmap quintupletBitmapAlt;
	static Bitmap quintupletBitmapDown;
	static Bitmap quintupletBitmapUp;
	static Bitmap braceBmp;
	static Bitmap sharpBitmap;
	static Bitmap sharpBmp;
	static Bitmap sharpBmpAlt;
	static Bitmap sharpImage;
	static Bitmap sixteenthRest;
	static Bitmap sixteenthRestPart;
	static Bitmap sixteenthRestSelected;
	static Bitmap staccatissimoAltBitmap;
	static Bitmap staccatissimoBitmap;
	static Bitmap staccatissimoHoverBitmap;
	static Bitmap staccatissimoUpAltBitmap;
	static Bitmap staccatissimoUpBitmap;
	static Bitmap staccatissimoUpHoverBitmap;
	static Bitmap staccatoAltBitmap;
	static Bitmap staccatoBitmap;
	static Bitmap staccatoHoverBitmap;
	static Bitmap tremolo1AltBitmap;
	static Bitmap tremolo1Bitmap;
	static Bitmap tremolo1HoverBitmap;
	static Bitmap tremolo2AltBitmap;
	static Bitmap tremolo2Bitmap;
	static Bitmap tremolo2HoverBitmap;
	static Bitmap trillAltBitmap;
	static Bitmap trillBitmap;
	static Bitmap trillHoverBitmap;
	static Bitmap mordentAltBitmap;
	static Bitmap mordentBitmap;
	static Bitmap mordentHoverBitmap;
	static Bitmap invertedMordentAltBitmap;
	static Bitmap invertedMordentBitmap;
	static Bitmap invertedMordentHoverBitmap;
	static Bitmap turnAltBitmap;
	static Bitmap turnBitmap;
	static Bitmap turnHoverBitmap;
	static Bitmap invertedTurnAltBitmap;
	static Bitmap invertedTurnBitmap;
	static Bitmap invertedTurnHoverBitmap;
	static Bitmap dynamicMfY;
	static Bitmap dynamicFY;
	static Bitmap dynamicFfY;
	static Bitmap dynamicFffY;
	static Bitmap dynamicMpY;
	static Bitmap dynamicPY;
	static Bitmap dynamicPpY;
	static Bitmap dynamicPppY;
	static Bitmap thirtySecondRest;
	static Bitmap thirtySecondRestPart;
	static Bitmap thirtySecondRestSelected;
	static Bitmap repeatDot;
	static Bitmap repeatDotAlt;
	static Bitmap tripletBitmapAlt;
	static Bitmap tripletBitmapDown;
	static Bitmap tripletBitmapUp;
	static Bitmap wholeRest;
	static Bitmap wholeNoteHead;
	static Bitmap wholeNoteHeadAlt;
	static Bitmap wholeNoteHeadExtra;
	static Bitmap wholeRestPart;
	static Bitmap wholeRestSelected;

	/**
	 * Built by initPaints and initTextPaints; null until those run, and replaced by new objects on
	 * every call.
	 */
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
	static Paint staffBracketPaint;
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

	/**
	 * Pixel sizes from width and height: rounded, and never below 1.
	 */
	static int dynamicMfHeight;
	static int dynamicFHeight;
	static int dynamicFfHeight;
	static int dynamicFffHeight;
	static int dynamicMpHeight;
	static int dynamicPHeight;
	static int dynamicPpHeight;
	static int dynamicPppHeight;
	static int dynamicMfWidth;
	static int dynamicFWidth;
	static int dynamicFfWidth;
	static int dynamicFffWidth;
	static int dynamicMpWidth;
	static int dynamicPWidth;
	static int dynamicPpWidth;
	static int dynamicPppWidth;
	static int flagDownOffset16;
	static int flagDownOffset32;
	static int flagDownOffset8;
	static int flagDownOffsetY16;
	static int flagDownOffsetY32;
	static int flagDownOffsetY8;
	static int dynamicMfHeightY;
	static int dynamicFHeightY;
	static int dynamicFfHeightY;
	static int dynamicFffHeightY;
	static int dynamicMpHeightY;
	static int dynamicPHeightY;
	static int dynamicPpHeightY;
	static int dynamicPppHeightY;
	static int lineSpacing;
	static int quintupletAltBitmapHeight;
	static int quintupletAltBitmapWidth;
	static int quintupletBitmapHeight;
	static int quintupletBitmapWidth;
	static int staccatissimoHeight;
	static int staccatissimoHoverHeight;
	static int staccatissimoHoverWidth;
	static int staccatissimoWidth;
	static int staccatoHoverRadius;
	static int staccatoRadius;
	static int tremolo1Height;
	static int tremolo1HoverHeight;
	static int tremolo1HoverWidth;
	static int tremolo1Width;
	static int tremolo2Height;
	static int tremolo2HoverHeight;
	static int tremolo2HoverWidth;
	static int tremolo2Width;
	static int trillHeight;
	static int trillHoverHeight;
	static int trillHoverWidth;
	static int trillWidth;
	static int mordentHeight;
	static int mordentHoverHeight;
	static int mordentHoverWidth;
	static int mordentWidth;
	static int invertedMordentHeight;
	static int invertedMordentHoverHeight;
	static int invertedMordentHoverWidth;
	static int invertedMordentWidth;
	static int turnHeight;
	static int turnHoverHeight;
	static int turnHoverWidth;
	static int turnWidth;
	static int invertedTurnHeight;
	static int invertedTurnHoverHeight;
	static int invertedTurnHoverWidth;
	static int invertedTurnWidth;
	static int tripletAltBitmapHeight;
	static int tripletAltBitmapWidth;
	static int tripletBitmapHeight;
	static int tripletBitmapWidth;

	/**
	 * Float metrics set by initDimensions and zoomMetrics; they are 0 until those run.
	 */
	static float accentOffset;
	static float accentOffsetY;
	static float accidentalSharpOffset;
	static float accidentalSharpOffsetY;
	static float accidentalFlatOffset;
	static float accidentalFlatOffsetY;
	static float accidentalNaturalOffset;
	static float accidentalNaturalOffsetY;
	static float accidentalDoubleSharpOffset;
	static float accidentalDoubleSharpOffsetY;
	static float accidentalDoubleFlatOffset;
	static float accidentalDoubleFlatOffsetY;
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
	static float fermataOffset;
	static float fermataOffsetY;
	static float scoreHeadWidth;
	static float repeatDotRadius;
	static float repeatDotRadiusAlt;
	static float headWidth;
	static float hoverNoteHeadWidth;
	static float labelOffset;
	static float labelSize;
	static float lineGap;
	static float margin;
	static float marginLeft;
	static float marginLeftAlt;
	static float marginX;
	static float markHeight;
	static float noteHeadWidth;
	static float previewTrebleClefWidth;
	static float previewBassClefWidth;
	static float previewAltoClefWidth;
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
		// Runs on first use of the class, so the instrument tables exist before any activity calls
		// the setup methods.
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
		// A screen 1280 pixels high gives a preview spacing of 32 pixels, and a sharp preview of
		// 32 by 96 pixels.
		previewSpace = screenHeight / 40f;
		// The earlier previews leave the list unrecycled; release later recycles only the ones
		// made from here on.
		previews.clear();

		// clefBitmap and previewTrebleClef share one bitmap, as do sharpBitmap and sharpImage, and
		// flatBitmap and flatImage.
		clefBitmap = preview(res, CLEF_TREBLE);
		previewTrebleClef = clefBitmap;
		previewBassClef = preview(res, CLEF_BASS);
		previewAltoClef = preview(res, CLEF_ALTO);
		sharpBitmap = preview(res, SHARP);
		sharpImage = sharpBitmap;
		flatBitmap = preview(res, FLAT);
		flatImage = flatBitmap;
		previewDigit1 = preview(res, TIME_1);
		previewDigit2 = preview(res, TIME_1 + 1);
		previewDigit3 = preview(res, TIME_1 + 2);
		previewDigit4 = preview(res, TIME_1 + 3);
		previewDigit5 = preview(res, TIME_1 + 4);
		previewDigit6 = preview(res, TIME_1 + 5);
		previewDigit7 = preview(res, TIME_1 + 6);
		previewDigit8 = preview(res, TIME_1 + 7);
		previewDigit9 = preview(res, TIME_1 + 8);
		previewDigit11 = preview(res, TIME_11);
		previewDigit12 = preview(res, TIME_12);
	}

	/** Derives every metric from the screen (initScreen) and the zoom values. */
	static void initDimensions() {
		// These metrics follow the preview spacing and not the zoom, so a zoom change leaves them
		// alone. initScreen must have run first, or screenHeight and k are 0 and every size here
		// is 0.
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
		previewTrebleClefWidth = clefWidth;
		previewBassClefWidth = GLYPH_W[CLEF_BASS] * k;
		previewAltoClefWidth = GLYPH_W[CLEF_ALTO] * k;
		// A sixtieth of the screen height; initTextPaints sizes the title at 4 units, e.g. 1200 /
		// 60 * 4 = 80 pixels.
		textUnit = screenHeight / 60f;
		zoomMetrics();
	}

	/** Redoes the zoom-dependent metrics and text sizes after the zoom values changed. */
	static void refreshMetrics() {
		// No bitmaps are remade here; refreshResources must follow for the glyphs to match the new
		// spacings.
		zoomMetrics();
		initTextPaints();
	}

	private static void zoomMetrics() {
		// The same line spacings as ScoreTouchHandler.layoutMetrics: lineSpacing in the part view,
		// staffSpacing in the score view.
		float l = screenHeight / ScoreTouchHandler.scaleOneStaff;
		float s = screenHeight / ScoreTouchHandler.scaleScoreView;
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
		scoreHeadWidth = unitAlt;
		selectedNoteWidth = unitAlt;
		scaledNoteWidth = unitAlt;

		labelOffset = l;
		textScale = s;
		// A tenth of the score spacing, e.g. 3 pixels when s = 30.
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
		accidentalSharpOffset = GLYPH_W[SHARP] * l;
		accidentalFlatOffset = GLYPH_W[FLAT] * l;
		accidentalNaturalOffset = GLYPH_W[NATURAL] * l;
		accidentalDoubleSharpOffset = GLYPH_W[DOUBLE_SHARP] * l;
		accidentalDoubleFlatOffset = GLYPH_W[DOUBLE_FLAT] * l;
		accidentalSharpOffsetY = GLYPH_W[SHARP] * s;
		accidentalFlatOffsetY = GLYPH_W[FLAT] * s;
		accidentalNaturalOffsetY = GLYPH_W[NATURAL] * s;
		accidentalDoubleSharpOffsetY = GLYPH_W[DOUBLE_SHARP] * s;
		accidentalDoubleFlatOffsetY = GLYPH_W[DOUBLE_FLAT] * s;
		// The sharp's width plus a fifth of a head as a gap: 80 + 0.2 * 96 = 99.2 pixels when l =
		// 80.
		accidentalSpace = GLYPH_W[SHARP] * l + 0.2f * unit;
		accidentalSpaceAlt = GLYPH_W[SHARP] * s + 0.2f * unitAlt;

		// accent and fermata above a note: widths, and the height they take (markHeight)
		accentOffset = GLYPH_W[ACCENT] * l;
		accentOffsetY = GLYPH_W[ACCENT] * s;
		// Only the accent sets markHeight: 1.2 spacings, i.e. 96 pixels when l = 80.
		markHeight = GLYPH_H[ACCENT] * l;
		fermataOffset = GLYPH_W[FERMATA] * l;
		fermataOffsetY = GLYPH_W[FERMATA] * s;
		fermataWidth = GLYPH_W[FERMATA] * l;
		fermataHeight = GLYPH_H[FERMATA] * l;
		selectedFermataWidth = GLYPH_W[FERMATA] * s;
		selectedFermataHeight = GLYPH_H[FERMATA] * s;

		// heights of the down-stem flags, which are drawn above the stem end
		flagDownOffset8 = height(FLAG_DOWN_8, l);
		flagDownOffset16 = height(FLAG_DOWN_16, l);
		flagDownOffset32 = height(FLAG_DOWN_32, l);
		flagDownOffsetY8 = height(FLAG_DOWN_8, s);
		flagDownOffsetY16 = height(FLAG_DOWN_16, s);
		flagDownOffsetY32 = height(FLAG_DOWN_32, s);

		// ornaments 1 staccatissimo, 2 staccato, 3-4 tremolo, 5 trill, 6 mordent,
		// 7 inverted mordent, 8 turn, 9 inverted turn
		staccatissimoWidth = width(STACCATISSIMO, l);
		staccatissimoHeight = height(STACCATISSIMO, l);
		staccatissimoHoverWidth = width(STACCATISSIMO, s);
		staccatissimoHoverHeight = height(STACCATISSIMO, s);
		// 0.2 * 80 = 16 pixels. The floor of 1 keeps the staccato dot bitmap, sized at twice this
		// radius, from being created at zero size.
		staccatoRadius = Math.max(1, Math.round(0.2f * l));
		staccatoHoverRadius = Math.max(1, Math.round(0.2f * s));
		tremolo1Width = width(TREMOLO_1, l);
		tremolo1Height = height(TREMOLO_1, l);
		tremolo1HoverWidth = width(TREMOLO_1, s);
		tremolo1HoverHeight = height(TREMOLO_1, s);
		tremolo2Width = width(TREMOLO_2, l);
		tremolo2Height = height(TREMOLO_2, l);
		tremolo2HoverWidth = width(TREMOLO_2, s);
		tremolo2HoverHeight = height(TREMOLO_2, s);
		trillWidth = width(TRILL, l);
		trillHeight = height(TRILL, l);
		trillHoverWidth = width(TRILL, s);
		trillHoverHeight = height(TRILL, s);
		mordentWidth = width(MORDENT, l);
		mordentHeight = height(MORDENT, l);
		mordentHoverWidth = width(MORDENT, s);
		mordentHoverHeight = height(MORDENT, s);
		invertedMordentWidth = width(INVERTED_MORDENT, l);
		invertedMordentHeight = height(INVERTED_MORDENT, l);
		invertedMordentHoverWidth = width(INVERTED_MORDENT, s);
		invertedMordentHoverHeight = height(INVERTED_MORDENT, s);
		turnWidth = width(TURN, l);
		turnHeight = height(TURN, l);
		turnHoverWidth = width(TURN, s);
		turnHoverHeight = height(TURN, s);
		invertedTurnWidth = width(INVERTED_TURN, l);
		invertedTurnHeight = height(INVERTED_TURN, l);
		invertedTurnHoverWidth = width(INVERTED_TURN, s);
		invertedTurnHoverHeight = height(INVERTED_TURN, s);

		tripletBitmapWidth = width(TUPLET_3, l);
		tripletBitmapHeight = height(TUPLET_3, l);
		tripletAltBitmapWidth = width(TUPLET_3, s);
		tripletAltBitmapHeight = height(TUPLET_3, s);
		quintupletBitmapWidth = width(TUPLET_5, l);
		quintupletBitmapHeight = height(TUPLET_5, l);
		quintupletAltBitmapWidth = width(TUPLET_5, s);
		quintupletAltBitmapHeight = height(TUPLET_5, s);

		// dynamics 1 mf, 2 f, 3 ff, 4 fff, 5 mp, 6 p, 7 pp, 8 ppp
		dynamicMfWidth = width(DYNAMIC_MF, l);
		dynamicFWidth = width(DYNAMIC_MF + 1, l);
		dynamicFfWidth = width(DYNAMIC_MF + 2, l);
		dynamicFffWidth = width(DYNAMIC_MF + 3, l);
		dynamicMpWidth = width(DYNAMIC_MF + 4, l);
		dynamicPWidth = width(DYNAMIC_MF + 5, l);
		dynamicPpWidth = width(DYNAMIC_MF + 6, l);
		dynamicPppWidth = width(DYNAMIC_MF + 7, l);
		// Every dynamic mark shares the mf height, so marks of different kinds line up on one
		// baseline.
		dynamicMfHeight = height(DYNAMIC_MF, l);
		dynamicFHeight = dynamicMfHeight;
		dynamicFfHeight = dynamicMfHeight;
		dynamicFffHeight = dynamicMfHeight;
		dynamicMpHeight = dynamicMfHeight;
		dynamicPHeight = dynamicMfHeight;
		dynamicPpHeight = dynamicMfHeight;
		dynamicPppHeight = dynamicMfHeight;
		dynamicMfHeightY = height(DYNAMIC_MF, s);
		dynamicFHeightY = dynamicMfHeightY;
		dynamicFfHeightY = dynamicMfHeightY;
		dynamicFffHeightY = dynamicMfHeightY;
		dynamicMpHeightY = dynamicMfHeightY;
		dynamicPHeightY = dynamicMfHeightY;
		dynamicPpHeightY = dynamicMfHeightY;
		dynamicPppHeightY = dynamicMfHeightY;

		// row header: key signature steps and gaps, room for the time signature, first note
		sharpStep = GLYPH_W[SHARP] * l;
		flatStep = GLYPH_W[FLAT] * l;
		sharpGap = 0.2f * l;
		flatGap = 0.2f * l;
		sharpStepAlt = GLYPH_W[SHARP] * s;
		flatStepAlt = GLYPH_W[FLAT] * s;
		sharpGapAlt = 0.2f * s;
		flatGapAlt = 0.2f * s;
		// Two and a half heads before the first note, e.g. 240 pixels when unit = 96.
		marginLeft = 2.5f * unit;
		marginLeftAlt = 2.5f * unitAlt;
		baseOffset = 1.5f * unit;
		baseOffsetAlt = 1.5f * unitAlt;
		// radius of the repeat dots
		repeatDotRadius = 0.25f * l;
		repeatDotRadiusAlt = 0.25f * s;
		// brace and bracket left of the score-view staves
		glyphInset = unitAlt;
		// Half a score spacing, i.e. 15 pixels when s = 30.
		glyphOffset = s / 2f;

		// scrolling: margins kept left of a bar, the label margin before the first score row
		columnMargin = 2f * unit;
		rowMargin = 2f * unitAlt;
		scrollMargin = unit;
		scoreMargin = 15f * unitAlt;
		// The part-view scroll thumb fills the strip below ScoreTouchHandler.bottomGuideY; the
		// score-view one is a bar one line spacing high.
		partCursorTop = screenHeight - (screenHeight - 4f * l) / 4f;
		// With s = 30 the score thumb starts at 1170.
		scoreCursorTop = screenHeight - s;
		// bar numbers one line spacing above the centred part staff
		barNumberY = screenHeight / 2f - 3f * l;
	}

	static void initPaints() {
		// Density 0.75 still gives 1 pixel lines, while density 3 gives 3 pixels and the 1.5 times
		// paints 4.5.
		float line = Math.max(1f, density);

		bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		staffLinePaint = stroke(Color.BLACK, line);
		linePaint = stroke(Color.BLACK, line);
		// Switched to FILL after stroke() set the width: drawLine still uses that width, and
		// shapes drawn with this paint are filled.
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
		// 90 of 255, about a third opaque.
		headPaintA.setAlpha(90);
		headPaintB = stroke(Color.LTGRAY, 1.5f * line);
		headShadePaint = stroke(Color.LTGRAY, line);

		// the highlighted item: bitmaps tinted, lines in the highlight colour
		highlightHeadPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// SRC_IN keeps each pixel's alpha and replaces its colour, so any glyph drawn with this
		// paint becomes a solid silhouette in the highlight colour.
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
		// Twice the normal line width, wider than every other outline here.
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
		staffBracketPaint = fill(Color.BLACK);
	}

	static void initTextPaints() {
		// Titles scale with textUnit, which follows the screen height; labels and bar numbers
		// scale with the zoom spacings, which is why refreshMetrics redoes them. initDimensions
		// must run first, or every size here is 0.
		titlePaint = text(4f * textUnit, Paint.Align.CENTER, Typeface.BOLD);
		subtitlePaint = text(2.5f * textUnit, Paint.Align.CENTER, Typeface.NORMAL);
		composerPaint = text(2f * textUnit, Paint.Align.CENTER, Typeface.NORMAL);
		labelPaint = text(1.4f * scoreSpace, Paint.Align.RIGHT, Typeface.NORMAL);
		barNumberPaint = text(1.2f * scoreSpace, Paint.Align.LEFT, Typeface.ITALIC);
		barNumberPaintAlt = text(partSpace, Paint.Align.LEFT, Typeface.ITALIC);
	}

	/** Reads the settings and the zoom values that the settings screen writes. */
	static void loadSettings(Context context) {
		// The keys must match what the settings screen writes, letter for letter. A missing key
		// gives the default, and every boolean setting defaults to on.
		SharedPreferences settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		showBarNumbers = settings.getBoolean("displaymeasurenumber", true);
		highlightNewStuff = settings.getBoolean("highligntnewstuff", true);
		drawTouchLine = settings.getBoolean("drawtouchline", true);
		autoScrollWhenAddNote = settings.getBoolean("automaticallyscrollwhenaddnote", true);
		promptToneWhenAddNote = settings.getBoolean("prompttonewhenaddnote", true);
		// The defaults fit 15 part line spacings and 40 score line spacings into the screen
		// height, which zoomMetrics divides by.
		ScoreTouchHandler.scaleOneStaff = settings.getFloat("scaleonestaff", 15.0f);
		ScoreTouchHandler.scaleScoreView = settings.getFloat("scalescoreview", 40.0f);
	}

	/**
	 * Does the main menu's loading (LoadingThread) for an editor that starts without it: opened
	 * from another app, or restarted after its process was ended.
	 */
	static void prepare(Activity activity) {
		// The order is required: initDimensions needs screenHeight from initScreen and the zoom
		// values from loadSettings, and the text paints need textUnit. Bitmaps are not made here;
		// load does that separately.
		initScreen(activity);
		loadSettings(activity);
		initDimensions();
		initPaints();
		initTextPaints();
	}

	/** Decodes the glyph sources and makes the editor's bitmaps at the current metrics. */
	static void load(Context context) {
		Resources res = context.getResources();
		// Sources are decoded at resource size and scaled later. images is assigned after the
		// loop, so refreshResources never sees a half-filled array.
		Bitmap[] sources = new Bitmap[GLYPH_IDS.length];
		for (int i = 0; i < GLYPH_IDS.length; i++) {
			sources[i] = BitmapFactory.decodeResource(res, GLYPH_IDS[i]);
		}
		images = sources;
		refreshResources();
	}

	/** Remakes the editor's bitmaps at the current metrics; nothing to do before load. */
	static void refreshResources() {
		// Called after a zoom change before any load, it returns, and load makes the bitmaps later
		// at the spacings current then.
		if (images == null) {
			return;
		}
		// Uses the spacings from the last zoomMetrics, so refreshMetrics must run first after a
		// zoom change.
		float l = partSpace;
		float s = scoreSpace;
		// the bitmaps of an earlier size are left to whoever still draws them
		made.clear();

		wholeNoteHead = glyph(HEAD_WHOLE, l);
		// The Alt field is the same object, not a copy; this pattern repeats for most glyphs
		// below.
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

		accidentalSharp = glyph(SHARP, l);
		accidentalFlat = glyph(FLAT, l);
		accidentalNatural = glyph(NATURAL, l);
		accidentalDoubleSharp = glyph(DOUBLE_SHARP, l);
		accidentalDoubleFlat = glyph(DOUBLE_FLAT, l);
		accidentalSharpAlt = accidentalSharp;
		accidentalFlatAlt = accidentalFlat;
		accidentalNaturalAlt = accidentalNatural;
		accidentalDoubleSharpAlt = accidentalDoubleSharp;
		accidentalDoubleFlatAlt = accidentalDoubleFlat;
		accidentalSharpY = glyph(SHARP, s);
		accidentalFlatY = glyph(FLAT, s);
		accidentalNaturalY = glyph(NATURAL, s);
		accidentalDoubleSharpY = glyph(DOUBLE_SHARP, s);
		accidentalDoubleFlatY = glyph(DOUBLE_FLAT, s);

		accentImage = glyph(ACCENT, l);
		accentImageAlt = accentImage;
		accentImageY = glyph(ACCENT, s);
		fermataImage = glyph(FERMATA, l);
		fermataImageAlt = fermataImage;
		fermataImageY = glyph(FERMATA, s);
		fermata = fermataImage;
		fermataPart = fermataImage;
		fermataSelected = fermataImageY;

		graceHead = glyph(GRACE_HEAD, l);
		graceHeadAlt = graceHead;
		graceHeadExtra = glyph(GRACE_HEAD, s);
		graceFlag = glyph(GRACE_FLAG, l);
		graceFlagAlt = graceFlag;
		graceFlagExtra = glyph(GRACE_FLAG, s);

		wholeRest = glyph(REST_WHOLE, l);
		wholeRestPart = wholeRest;
		wholeRestSelected = glyph(REST_WHOLE, s);
		halfRest = glyph(REST_HALF, l);
		halfRestPart = halfRest;
		halfRestSelected = glyph(REST_HALF, s);
		quarterRest = glyph(REST_QUARTER, l);
		quarterRestPart = quarterRest;
		quarterRestSelected = glyph(REST_QUARTER, s);
		eighthRest = glyph(REST_8, l);
		eighthRestPart = eighthRest;
		eighthRestSelected = glyph(REST_8, s);
		sixteenthRest = glyph(REST_16, l);
		sixteenthRestPart = sixteenthRest;
		sixteenthRestSelected = glyph(REST_16, s);
		thirtySecondRest = glyph(REST_32, l);
		thirtySecondRestPart = thirtySecondRest;
		thirtySecondRestSelected = glyph(REST_32, s);

		// row headers: clefs, key signatures, time signatures, repeat dots (the non-Alt ones
		// are the score view's)
		trebleClef = glyph(CLEF_TREBLE, s);
		trebleClefAlt = glyph(CLEF_TREBLE, l);
		bassClef = glyph(CLEF_BASS, s);
		bassClefAlt = glyph(CLEF_BASS, l);
		altoClef = glyph(CLEF_ALTO, s);
		altoClefAlt = glyph(CLEF_ALTO, l);
		sharpBmp = glyph(SHARP, s);
		// The part-view key signature reuses the part accidental bitmaps, so no second bitmap is
		// made.
		sharpBmpAlt = accidentalSharp;
		flatBmp = glyph(FLAT, s);
		flatBmpAlt = accidentalFlat;
		timeDigit1 = glyph(TIME_1, s);
		timeDigit2 = glyph(TIME_1 + 1, s);
		timeDigit3 = glyph(TIME_1 + 2, s);
		timeDigit4 = glyph(TIME_1 + 3, s);
		timeDigit5 = glyph(TIME_1 + 4, s);
		timeDigit6 = glyph(TIME_1 + 5, s);
		timeDigit7 = glyph(TIME_1 + 6, s);
		timeDigit8 = glyph(TIME_1 + 7, s);
		timeDigit9 = glyph(TIME_1 + 8, s);
		timeDigit11 = glyph(TIME_11, s);
		timeDigit12 = glyph(TIME_12, s);
		timeDigit1Alt = glyph(TIME_1, l);
		timeDigit2Alt = glyph(TIME_1 + 1, l);
		timeDigit3Alt = glyph(TIME_1 + 2, l);
		timeDigit4Alt = glyph(TIME_1 + 3, l);
		timeDigit5Alt = glyph(TIME_1 + 4, l);
		timeDigit6Alt = glyph(TIME_1 + 5, l);
		timeDigit7Alt = glyph(TIME_1 + 6, l);
		timeDigit8Alt = glyph(TIME_1 + 7, l);
		timeDigit9Alt = glyph(TIME_1 + 8, l);
		timeDigit11Alt = glyph(TIME_11, l);
		timeDigit12Alt = glyph(TIME_12, l);
		// Sized from the radius rather than the glyph's own size: 2 * 7.5 = 15 pixels when s = 30.
		repeatDot = sized(DOT, 2f * repeatDotRadiusAlt, 2f * repeatDotRadiusAlt);
		repeatDotAlt = sized(DOT, 2f * repeatDotRadius, 2f * repeatDotRadius);
		braceBmp = glyph(BRACE, s);
		bracketTopBmp = glyph(BRACKET_TOP, s);
		bracketBottomBmp = glyph(BRACKET_BOTTOM, s);

		tripletBitmapUp = glyph(TUPLET_3, l);
		tripletBitmapDown = tripletBitmapUp;
		tripletBitmapAlt = glyph(TUPLET_3, s);
		quintupletBitmapUp = glyph(TUPLET_5, l);
		quintupletBitmapDown = quintupletBitmapUp;
		quintupletBitmapAlt = glyph(TUPLET_5, s);

		staccatissimoBitmap = glyph(STACCATISSIMO, l);
		staccatissimoAltBitmap = staccatissimoBitmap;
		staccatissimoHoverBitmap = glyph(STACCATISSIMO, s);
		staccatissimoUpBitmap = glyph(STACCATISSIMO_UP, l);
		staccatissimoUpAltBitmap = staccatissimoUpBitmap;
		staccatissimoUpHoverBitmap = glyph(STACCATISSIMO_UP, s);
		// A staccato is the dot glyph at twice staccatoRadius: 32 by 32 pixels when l = 80.
		staccatoBitmap = sized(DOT, 2 * staccatoRadius, 2 * staccatoRadius);
		staccatoAltBitmap = staccatoBitmap;
		staccatoHoverBitmap = sized(DOT, 2 * staccatoHoverRadius, 2 * staccatoHoverRadius);
		tremolo1Bitmap = glyph(TREMOLO_1, l);
		tremolo1AltBitmap = tremolo1Bitmap;
		tremolo1HoverBitmap = glyph(TREMOLO_1, s);
		tremolo2Bitmap = glyph(TREMOLO_2, l);
		tremolo2AltBitmap = tremolo2Bitmap;
		tremolo2HoverBitmap = glyph(TREMOLO_2, s);
		trillBitmap = glyph(TRILL, l);
		trillAltBitmap = trillBitmap;
		trillHoverBitmap = glyph(TRILL, s);
		mordentBitmap = glyph(MORDENT, l);
		mordentAltBitmap = mordentBitmap;
		mordentHoverBitmap = glyph(MORDENT, s);
		invertedMordentBitmap = glyph(INVERTED_MORDENT, l);
		invertedMordentAltBitmap = invertedMordentBitmap;
		invertedMordentHoverBitmap = glyph(INVERTED_MORDENT, s);
		turnBitmap = glyph(TURN, l);
		turnAltBitmap = turnBitmap;
		turnHoverBitmap = glyph(TURN, s);
		invertedTurnBitmap = glyph(INVERTED_TURN, l);
		invertedTurnAltBitmap = invertedTurnBitmap;
		invertedTurnHoverBitmap = glyph(INVERTED_TURN, s);

		// dynamics: the plain ones in the part view, the Tinted ones the same highlighted (ComposerNote
		// draws them with the plain bitmapPaint), the Y ones in the score view
		dynamicMf = glyph(DYNAMIC_MF, l);
		dynamicF = glyph(DYNAMIC_MF + 1, l);
		dynamicFf = glyph(DYNAMIC_MF + 2, l);
		dynamicFff = glyph(DYNAMIC_MF + 3, l);
		dynamicMp = glyph(DYNAMIC_MF + 4, l);
		dynamicP = glyph(DYNAMIC_MF + 5, l);
		dynamicPp = glyph(DYNAMIC_MF + 6, l);
		dynamicPpp = glyph(DYNAMIC_MF + 7, l);
		// Each tinted copy is added to made, so release recycles it with the scaled glyphs.
		dynamicMfTinted = tinted(dynamicMf);
		dynamicFTinted = tinted(dynamicF);
		dynamicFfTinted = tinted(dynamicFf);
		dynamicFffTinted = tinted(dynamicFff);
		dynamicMpTinted = tinted(dynamicMp);
		dynamicPTinted = tinted(dynamicP);
		dynamicPpTinted = tinted(dynamicPp);
		dynamicPppTinted = tinted(dynamicPpp);
		dynamicMfY = glyph(DYNAMIC_MF, s);
		dynamicFY = glyph(DYNAMIC_MF + 1, s);
		dynamicFfY = glyph(DYNAMIC_MF + 2, s);
		dynamicFffY = glyph(DYNAMIC_MF + 3, s);
		dynamicMpY = glyph(DYNAMIC_MF + 4, s);
		dynamicPY = glyph(DYNAMIC_MF + 5, s);
		dynamicPpY = glyph(DYNAMIC_MF + 6, s);
		dynamicPppY = glyph(DYNAMIC_MF + 7, s);
	}

	/** Recycles every bitmap; the main menu calls it before ending the process. */
	static void release() {
		// Previews, made bitmaps and sources are recycled in turn. Fields that still alias them
		// then point at recycled bitmaps until initScreen and load run again.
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
			// With images null, refreshResources does nothing until load decodes the sources
			// again.
			images = null;
		}
	}

	/** Fills the instrument tables; they need no Context. */
	static void initialize() {
		// 128 names in program order, so the array index is the program number 0 to 127.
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
		// With the setting off the call changes nothing, so an earlier highlight stays in place.
		if (highlightNewStuff) {
			highlighted = target;
			highlightType = kind;
		}
	}

	/** Drops the highlight, e.g. when its item is removed or the history changes. */
	static void clearHighlight() {
		highlighted = null;
		// 0 is outside the kinds 1 to 9, so no drawing code treats anything as highlighted.
		highlightType = 0;
	}

	/**
	 * Starts from the first element, so an empty array throws ArrayIndexOutOfBoundsException and a
	 * one-element array returns that element.
	 */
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
		// When the package lookup fails, the version stays empty and the message is the app name
		// followed by a space.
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

	/**
	 * Rounds to whole pixels with a floor of 1: a dot (0.34) at a spacing of 1 would round to 0,
	 * and createScaledBitmap rejects a zero size.
	 */
	private static int width(int glyph, float space) {
		return Math.max(1, Math.round(GLYPH_W[glyph] * space));
	}

	private static int height(int glyph, float space) {
		return Math.max(1, Math.round(GLYPH_H[glyph] * space));
	}

	/** The glyph at the given line spacing. */
	private static Bitmap glyph(int glyph, float space) {
		// The glyph's own width and height in spacings times the given spacing, e.g. a quarter
		// head at s = 30 is 36 by 30 pixels.
		return sized(glyph, width(glyph, space), height(glyph, space));
	}

	/**
	 * Takes floats so callers can pass derived sizes such as twice a radius, and rounds them with
	 * the same floor of 1. load must have filled images first. Every result goes into made for
	 * release.
	 */
	private static Bitmap sized(int glyph, float width, float height) {
		Bitmap bitmap = Bitmap.createScaledBitmap(images[glyph], Math.max(1, Math.round(width)),
				Math.max(1, Math.round(height)), true);
		made.add(bitmap);
		return bitmap;
	}

	/** A preview glyph, decoded from its resource and sized to the preview line spacing. */
	private static Bitmap preview(Resources res, int glyph) {
		// Decodes its own source rather than reading images, so previews work before load has run.
		Bitmap source = BitmapFactory.decodeResource(res, GLYPH_IDS[glyph]);
		Bitmap bitmap = Bitmap.createScaledBitmap(source, width(glyph, previewSpace),
				height(glyph, previewSpace), true);
		// createScaledBitmap can return its source when the size already matches; recycling then
		// would destroy the preview itself.
		if (bitmap != source) {
			source.recycle();
		}
		previews.add(bitmap);
		return bitmap;
	}

	/** A copy of the bitmap in the highlight colour. */
	private static Bitmap tinted(Bitmap bitmap) {
		// A new ARGB_8888 bitmap of the same size, so the glyph's transparency carries over into
		// the tinted copy.
		Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new PorterDuffColorFilter(HIGHLIGHT, PorterDuff.Mode.SRC_IN));
		new Canvas(copy).drawBitmap(bitmap, 0, 0, paint);
		made.add(copy);
		return copy;
	}

	private static Paint stroke(int color, float width) {
		// Anti-aliased, with the given colour drawn as an outline of the given width.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		return paint;
	}

	private static Paint fill(int color) {
		// Left at the Paint default FILL style; some callers change it to FILL_AND_STROKE
		// afterwards.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		return paint;
	}

	private static Paint text(float size, Paint.Align align, int style) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		// Typeface.defaultFromStyle picks the default family in the given style, such as BOLD for
		// the title.
		paint.setTypeface(Typeface.defaultFromStyle(style));
		return paint;
	}
}
