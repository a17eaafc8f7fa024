/*
 * Runs the full-screen start screen. onCreate restores two staff scale values from the "settings"
 * preferences and calls checkLicense behind a non-cancelable spinner. It then starts a
 * LoadingThread and gives the three menu buttons one shared MenuClickListener. showMenuButtons
 * later reveals those buttons with a fade. showLicenseDialog turns a finished or failed check into
 * one of two non-cancelable alerts built in onCreateDialog. On destroy it frees note resources and
 * view backgrounds, then ends the whole process.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.a.a.a_2;
import com.a.a.a.a.i;
import com.a.a.a.a.m;
import com.a.a.a.a.p;

public class MusicComposerActivity extends Activity {
	Button firstButton;
	Button secondButton;
	Button thirdButton;
	TextView titleText;
	ImageView logoImage;
	Animation fadeAnimation;
	Handler handler;
	/**
	 * While true, onKeyDown returns true for the back key without calling super, so back does not
	 * close this screen; when false, back gets the default handling.
	 */
	boolean backEnabled = true;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        // The defaults 15 and 40 apply when nothing was saved yet; both fields are static, so the
        // values hold for the whole process.
        ScoreTouchHandler.scaleOneStaff = settings.getFloat("scaleonestaff", 15.0f);
        ScoreTouchHandler.scaleScoreView = settings.getFloat("scalescoreview", 40.0f);
        handler = new LoadingHandler(this);
        
        String deviceId = Settings.Secure.getString(getContentResolver(),
        		Settings.Secure.ANDROID_ID);
        licenseCallback = new ExportStatusListener(this);
        licenseChecker = new i(this, 
        		new p(this, 
        		new a_2(saltBytes, 
        				getPackageName(), deviceId)), 
        				BASE64_PUBLIC_KEY);
        // Must come after licenseChecker and licenseCallback are assigned, since checkLicense uses
        // both; it runs before the view lookups, so the spinner shows at once.
        this.checkLicense();
		firstButton = (Button) findViewById(R.id.button1);
		secondButton = (Button) findViewById(R.id.button2);
		thirdButton = (Button) findViewById(R.id.button3);
		titleText = (TextView) findViewById(R.id.text1);
		logoImage = (ImageView) findViewById(R.id.musicComposerIcon);
		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		// The buttons, logo and fadeAnimation are assigned before the loader starts, because
		// showMenuButtons reads them.
		Thread loader = new LoadingThread(this);
		loader.start();
		MenuClickListener menuListener = new MenuClickListener(this);
		firstButton.setOnClickListener(menuListener);
		secondButton.setOnClickListener(menuListener);
		thirdButton.setOnClickListener(menuListener);
    }
    
	// Placeholder salt for the license obfuscator; use your own random bytes.
	static final byte[] saltBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private i licenseChecker;

	private ProgressDialog progressDialog;

	private m licenseCallback;

    /**
     * Shows the spinner first, then hands licenseCallback to licenseChecker; showDialog reuses the
     * dialog that onCreateDialog built the first time.
     */
    final void checkLicense() {
		showDialog(DATA_PREPARING);
        licenseChecker.a(licenseCallback);
    }

    /**
     * true shows the finished alert with reload and finish buttons; false shows the
     * network-failure alert with retry and exit buttons.
     */
    static void showLicenseDialog(MusicComposerActivity activity, boolean finished) {
        if (finished) {
            activity.showDialog(LICENSE_CHECKING_COMPLETE);
        } else {
            activity.showDialog(LICENSE_CHECKING_ERROR);
        }
    }

    /**
     * Changes view visibility and starts animations, so it has to run on the UI thread; the logo
     * is hidden so the buttons take its place.
     */
    static void showMenuButtons(MusicComposerActivity activity) {
        activity.logoImage.setVisibility(View.INVISIBLE);
        activity.firstButton.setVisibility(View.VISIBLE);
        activity.firstButton.startAnimation(activity.fadeAnimation);
        activity.secondButton.setVisibility(View.VISIBLE);
        activity.secondButton.startAnimation(activity.fadeAnimation);
        activity.thirdButton.setVisibility(View.VISIBLE);
        activity.thirdButton.setAnimation(activity.fadeAnimation);
    }
  
	final static String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";
    
	/**
	 * The three dialog ids are negative and distinct; onCreateDialog returns null for any other
	 * id.
	 */
	private static final int DATA_PREPARING = -3;
	private static final int LICENSE_CHECKING_ERROR = -2;
	private static final int LICENSE_CHECKING_COMPLETE = -1;
    
	/**
	 * Both alerts are non-cancelable, so back cannot dismiss them and the user must pick one of
	 * the two buttons.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case DATA_PREPARING: {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getResources().getString(R.string.preparing_dialog));
            // Keeps back from closing the spinner while the check is running.
            progressDialog.setCancelable(false);
            result = progressDialog;
        }
        break;
        case LICENSE_CHECKING_ERROR: {
        	result = new AlertDialog.Builder(this)
			.setTitle(R.string.application_name)
			.setMessage(R.string.network_fail_msg)
			.setPositiveButton(R.string.vote_retry, new ReloadClickListener(this))
			.setNegativeButton(R.string.exit_button, 
					new ExitClickListener(this))
			.setCancelable(false)
			.create();
        }
        break;
        case LICENSE_CHECKING_COMPLETE: {
        	result = new AlertDialog.Builder(this)
			.setTitle(R.string.application_name)
			.setMessage(R.string.license_finished_msg)
			.setPositiveButton(R.string.license_reload_btn, new ReloadClickListener(this))
			.setNegativeButton(R.string.exit_button, 
					new FinishClickListener(this))
			.setCancelable(false)
			.create();
        }
        break; 
        }
        return result;
    }
    
    @Override
    protected void onDestroy() {
        // Order matters: shared note resources go first, then view backgrounds, then
        // licenseChecker.a(), then the base cleanup.
        NoteResources.release();
        releaseViews(findViewById(R.id.main));
        licenseChecker.a();
        super.onDestroy();
        // Killing the process drops all static state, so the static scale fields are read from
        // preferences again on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Walks the tree depth first, clearing each background drawable's callback and the background
     * itself; children are removed only after the loop, so getChildCount stays stable while
     * iterating.
     */
    private void releaseViews(View view) {
    	if (view != null && view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    		view.setBackgroundDrawable(null);
    	}
    	
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i ++) {
				releaseViews(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && backEnabled || super.onKeyDown(keyCode, event);
    }
  }
