/*
 * Builds its data once, when the class loads: the static block fills groupNames with sixteen
 * header strings and groupItems with a list of eight names at the same index. Every adapter method
 * reads these two shared lists by position, so they must stay the same length and in the same
 * order. getGroupView and getChildView inflate a fresh row each time and choose its layout by
 * whether the host activity is exactly CreateActivity. The constructor only keeps the activity and
 * its inflater, so any number of adapters share the one data set.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of 128 instruments in sixteen groups of eight. Group g, child c shows
 * NoteResources.instrumentNames[g * 8 + c].
 */
public final class InstrumentAdapter extends BaseExpandableListAdapter
{
  private LayoutInflater inflater;
  private Activity activity;
  /**
   * Static, so every adapter instance sees the same lists; they are raw Lists, and callers cast
   * each element before use.
   */
  private static List groupNames;
  /**
   * Each element is itself a List of eight names, matched by index to groupNames, which is why
   * getChild and getChildrenCount cast it to List before indexing.
   */
  private static List groupItems;

  /**
   * The inflater is taken once here; the activity is kept only so the row methods can test its
   * class.
   */
  public InstrumentAdapter(Activity activity)
  {
    this.activity = activity;
    inflater = activity.getLayoutInflater();
  }

  @Override
  public final Object getChild(int groupPosition, int childPosition)
  {
    return ((List) groupItems.get(groupPosition)).get(childPosition);
  }

  @Override
  public final long getChildId(int groupPosition, int childPosition)
  {
    // Ids are only unique within a group, since child 3 of every group returns 3, and hasStableIds
    // reports false.
    return childPosition;
  }

  @Override
  public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
  {
    // Inflates a new row on every call and does not reuse convertView.
    View inflatedView = null;
    TextView textView = null;
    // The class is compared with ==, not instanceof, so only CreateActivity itself gets the edit
    // layouts and a subclass would get the spinner ones.
    if (activity.getClass() == CreateActivity.class)
    {
      inflatedView = inflater.inflate(R.layout.editspinner_item, null);
      textView = (TextView) inflatedView.findViewById(R.id.editspinnerTextView);
    }
    else
    {
      inflatedView = inflater.inflate(R.layout.spinner_item, null);
      textView = (TextView) inflatedView.findViewById(R.id.spinnerTextView);
    }
    textView.setText((CharSequence) ((List) groupItems.get(groupPosition)).get(childPosition));
    return inflatedView;
  }

  @Override
  public final int getChildrenCount(int groupPosition)
  {
    // Eight for each group the static block builds.
    return ((List) groupItems.get(groupPosition)).size();
  }

  @Override
  public final Object getGroup(int groupPosition)
  {
    return groupNames.get(groupPosition);
  }

  @Override
  public final int getGroupCount()
  {
    // Sixteen, one per name added in the static block.
    return groupNames.size();
  }

  @Override
  public final long getGroupId(int groupPosition)
  {
    return groupPosition;
  }

  @Override
  public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
  {
    View inflatedView = null;
    TextView textView = null;
    // Same class test as getChildView, choosing between the two header layouts.
    if (activity.getClass() == CreateActivity.class)
    {
      inflatedView = inflater.inflate(R.layout.header, null);
      textView = (TextView) inflatedView.findViewById(R.id.listTextHeader);
    }
    else
    {
      inflatedView = inflater.inflate(R.layout.spinner_header, null);
      textView = (TextView) inflatedView.findViewById(R.id.spinnerHeaderView);
    }
    textView.setText((CharSequence) groupNames.get(groupPosition));
    return inflatedView;
  }

  @Override
  public final boolean hasStableIds()
  {
    return false;
  }

  @Override
  public final boolean isChildSelectable(int groupPosition, int childPosition)
  {
    // Returning true lets each instrument row be tapped and chosen.
    return true;
  }

  static
  {
    // Runs before NoteResources.instrumentNames is read below.
    NoteResources.initialize();
    groupNames = new ArrayList();
    groupItems = new ArrayList();
    ArrayList piano = new ArrayList();
    groupNames.add("PIANO");

    // index counts a group's eight members and offset is that group's start in instrumentNames.
    // Example: for ORGAN, offset 16 and index 0 to 7 read entries 16 to 23.
    int index, offset;
    for (index = 0; index < 8; ++index)
    {
      piano.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(piano);
    ArrayList chromaticPercussion = new ArrayList();
    groupNames.add("CHROMATIC PERCUSSION");
    offset = 8;

    for (index = 0; index < 8; ++index)
    {
      chromaticPercussion.add(NoteResources.instrumentNames[offset + index]);
    }

    groupItems.add(chromaticPercussion);
    ArrayList organ = new ArrayList();
    groupNames.add("ORGAN");
    offset = 16;

    for (index = 0; index < 8; ++index)
    {
      organ.add(NoteResources.instrumentNames[offset + index]);
    }

    groupItems.add(organ);
    ArrayList guitar = new ArrayList();
    groupNames.add("GUITAR");
    offset = 24;

    for (index = 0; index < 8; ++index)
    {
      guitar.add(NoteResources.instrumentNames[offset + index]);
    }

    groupItems.add(guitar);
    ArrayList bass = new ArrayList();
    groupNames.add("BASS ");
    offset = 32;

    for (index = 0; index < 8; ++index)
    {
      bass.add(NoteResources.instrumentNames[offset + index]);
    }

    groupItems.add(bass);
    ArrayList soloStrings = new ArrayList();
    groupNames.add("SOLO STRINGS");
    offset = 40;

    for (index = 0; index < 8; ++index)
    {
      soloStrings.add(NoteResources.instrumentNames[offset + index]);
    }

    groupItems.add(soloStrings);
    ArrayList ensemble = new ArrayList();
    groupNames.add("ENSEMBLE");

    // From here on each loop runs index over the absolute range, 48 to 55 for this group, instead
    // of adding an offset; the entries read are the same either way.
    for (index = 48; index < 56; ++index)
    {
      ensemble.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(ensemble);
    ArrayList brass = new ArrayList();
    groupNames.add("BRASS");

    for (index = 56; index < 64; ++index)
    {
      brass.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(brass);
    ArrayList reed = new ArrayList();
    groupNames.add("REED");

    for (index = 64; index < 72; ++index)
    {
      reed.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(reed);
    ArrayList pipe = new ArrayList();
    groupNames.add("PIPE");

    for (index = 72; index < 80; ++index)
    {
      pipe.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(pipe);
    ArrayList synthLead = new ArrayList();
    groupNames.add("SYNTH LEAD");

    for (index = 80; index < 88; ++index)
    {
      synthLead.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(synthLead);
    ArrayList synthPad = new ArrayList();
    groupNames.add("SYNTH PAD");

    for (index = 88; index < 96; ++index)
    {
      synthPad.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(synthPad);
    ArrayList synthEffects = new ArrayList();
    groupNames.add("SYNTH EFFECTS");

    for (index = 96; index < 104; ++index)
    {
      synthEffects.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(synthEffects);
    ArrayList ethnic = new ArrayList();
    groupNames.add("ETHNIC");

    for (index = 104; index < 112; ++index)
    {
      ethnic.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(ethnic);
    ArrayList percussive = new ArrayList();
    groupNames.add("PERCUSSIVE");

    for (index = 112; index < 120; ++index)
    {
      percussive.add(NoteResources.instrumentNames[index]);
    }

    groupItems.add(percussive);
    ArrayList soundEffects = new ArrayList();
    groupNames.add("SOUND EFFECTS");

    for (index = 120; index < 128; ++index)
    {
      soundEffects.add(NoteResources.instrumentNames[index]);
    }

    // After this add both lists hold sixteen entries; getGroupCount and getChildrenCount report
    // those sizes.
    groupItems.add(soundEffects);
  }
}
