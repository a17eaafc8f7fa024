/*
 * Click listener for the settings screen. Only the confirm button reacts, calling
 * NoteResources.showDialog with the activity; other views are ignored.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener
{
  private SettingsActivity activity;
  
  SettingsClickListener(final SettingsActivity settingsActivity)
  {
    this.activity = settingsActivity;
  }
  
  @Override
  public final void onClick(final View v)
  {
    switch (v.getId())
    {
    case R.id.confirm_button:
      NoteResources.showDialog(activity);
      break;
    default:
      break;
    }
  }
}
