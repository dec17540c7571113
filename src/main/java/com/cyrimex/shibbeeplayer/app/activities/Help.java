/*
 * Shows numbered usage steps for the app and returns to Home on back press. onCreate restores the
 * folder path from saved state, binds the text view, sets defaults and then reads the intent's
 * path. On each onResume the running package name is compared with a fixed id: a mismatch closes
 * the activities of the task, a match builds the steps text and sets it. The folder path is only
 * passed through, back to Home and into saved state.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.AppBootstrap;

import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.shibbeeplayer.app.R;

public class Help extends AppCompatActivity {
	
	//Define Variables
	private ToastAlert toast;
	private boolean activityCreated;
	private String actualPackageId;
	private String packageId;
	/**
	 * Kept non-null by initVariables unless a null extra replaces it; getCurrentPath returns an
	 * empty string in that case.
	 */
	private String currentPath;
	
	private TextView helpText;
	private ScrollView scrollView;
	
	
	// onCreate
	@Override
	@SuppressWarnings("all")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBootstrap.initialize();
		StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
		setContentView(R.layout.help_activity);
		// A screen recreated after rotation takes the path from its saved state, as the intent no
		// longer holds it.
		if (savedInstanceState != null) currentPath = savedInstanceState.getString("currentPath");
		activityCreated();
	}
	
	
	
	/**
	 * Back starts Home with SINGLE_TOP, handing over the path, then finishes this screen; super is
	 * not called, as the lint annotation allows.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), Home.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("currentPath", getCurrentPath());
		startActivity(intent);
		finish();	
	}
	
	
	
	
	// onStart
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	
	// onResume
	@Override
	public void onResume() {
		super.onResume();
		// Called on each resume, so the steps text is rebuilt every time the screen is shown
		// again.
		verifyPackageId();
	}

	// onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentPath", getCurrentPath());
	}
	
	
	
	
	
	
	

	//Activity Created
	private void activityCreated(){
		initViews();
		// initVariables must precede setVariables: the empty default is applied first, and the
		// intent extra, if any, overwrites it afterwards.
		initVariables();
		// FLAG_SECURE keeps this window out of screenshots and screen recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setVariables();
		setDesigns();
		//Set Activity Created
		activityCreated = true;
	}
	
	
	private void initVariables() {
		toast = new ToastAlert(this.getApplicationContext(), Help.this);
		actualPackageId = getApplicationContext().getPackageName();
		packageId = "com.cyrimex.shibbeeplayer.app";
		if (currentPath == null) {
			currentPath = "";
		}
	}
	
	
	private void initViews() {
		helpText = findViewById(R.id.help_text);
	}
	

	
	private void setDesigns(){
	}
	
	private void setVariables(){
		//getting currentPath intent
		if (getIntent().hasExtra("currentPath")){
			// Dropping the extra once read stops a later read of this intent from replacing the
			// path restored from saved state.
			currentPath = getIntent().getStringExtra("currentPath"); getIntent().removeExtra("currentPath");
		}
	}
	
	
	//Retrieve Current Folder Path
	private String getCurrentPath(){
		// Null only if the extra was present with a null value; callers get an empty string
		// instead.
		if (currentPath == null) {
			return "";
		} else {
			return currentPath;
		}
	}
	
	
	
	//Play Error Sound
	private void errorSound(){
		MediaPlayer.create(getApplicationContext(), R.raw.error_sound).start();
	}
	//Play Success Sound
	private void successSound(){
		MediaPlayer.create(getApplicationContext(), R.raw.success_sound).start();
	}
	
	
	
	//Create Normal Toast
	private void normalToast(String message){
		toast.createToast(message, Color.BLACK, 14, Color.LTGRAY, 10, 3, Toast.LENGTH_LONG);
		toast.showToast();
	}
	//Create Error Toast
	private void errorToast(String message){
		toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#F44336"), 10, 3, Toast.LENGTH_LONG);
		toast.showToast();
	}
	//Create Success Toast
	private void successToast(String message){
		toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#28802B"), 10, 3, Toast.LENGTH_LONG);
		toast.showToast();
	}
	//Create Info Toast
	private void infoToast(String message){
		toast.createToast(message, Color.parseColor("#FFFFFF"), 14, Color.parseColor("#2196F3"), 10, 3, Toast.LENGTH_LONG);
		toast.showToast();
	}
	
	
	
	//This Method Verify The Expected PackageId Against The Actual PackageId
	private void verifyPackageId(){
		if (!actualPackageId.equals(packageId)) {
			// finishAffinity closes this activity and the activities below it in the task that
			// share its affinity; the return ends the check so no text is set.
			finishAffinity();
			return;
		} else {

			packageIdVerified();
		}
	}

	private void packageIdVerified(){
		activityCreated = false;
		// Each step ends with a blank line except the last; concat returns a new string each time,
		// so text must be reassigned.
		String text = "1. Grand storage permission.\n\n";
		text = text.concat("2. Search folder downloaded movie in the manager screen.\n\n");
		text = text.concat("3. Click the movie and you will be taken to the payment screen.\n\n");
		text = text.concat("4. On successful payment, the movie will be saved to your local movies.\n\n");
		text = text.concat("5. You can't pay for a movie twice, except you delete from your local movies list then restart the payment process.\n\n");
		text = text.concat("6. To manage space on your device, you can delete movie's from the local movies list or delete the paid movie's (The downloaded movie's file) file from the manager screen.\n\n");
		text = text.concat("7. You can share the download movie's from the manager screen but you can't share from the local movies lists.\n\n");
		text = text.concat("8. To download new movie's, click the download icon in the navigation bar below the manager screen.\n\n");
		text = text.concat("9. To buy new movie's code, click the local grocery store icon in the navigation bar below the manager screen.");
		helpText.setText(text);
	}

}
