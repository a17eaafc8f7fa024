/*
 * Updates the settings activity's progress dialog from message codes. Codes 1 to 4 set its title,
 * and code 5 removes dialog 5 and finishes the activity. Other codes are ignored.
 */
package com.fensanex.musiccomposerpro;

import android.os.Handler;
import android.os.Message;

final class SettingsHandler extends Handler
{
  private SettingsActivity activity;
  
  /**
   * The no-argument Handler constructor binds to the creating thread's Looper, so messages run on
   * that thread.
   */
  SettingsHandler(final SettingsActivity settingsActivity)
  {
    this.activity = settingsActivity;
  }
  
  @Override
  public final void handleMessage(final Message message)
  {
    switch (message.what)
    {
      case 1:
        activity.progressDialog.setTitle("用户甲 汉化分享（Translator） 2013");
        break;
      case 2:
        activity.progressDialog.setTitle("Initializing dimension...");
        break;
      case 3:
        activity.progressDialog.setTitle("Initializing paints...");
        break;
      case 4:
        activity.progressDialog.setTitle("用户甲 汉化分享（Translator） 2013");
        break;
      case 5:
        activity.removeDialog(5);
        activity.finish();
        break;
      default:
        break;
    }
  }
}
