/*
 * Launch screen that checks the package, sets up notifications and gathers permissions before
 * opening Home. onCreate binds views, builds helpers, and verifies the package once; on a match it
 * creates the notification channel on Android 8.0 and later and either starts Home or shows a
 * permission dialog. The dialog's request button starts a chain, storage first and phone state
 * second, in which each step either requests its permission or moves on, and the result callback
 * continues the chain whether or not access was granted. startHome fades the app icon and, after a
 * timer, opens Home and finishes this screen.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import common.AppBootstrap;

import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.utils.NotificationUtils;
import com.cyrimex.senestro.core.utils.PermissionUtils;
import com.cyrimex.senestro.core.utils.StorageUtils;
import com.cyrimex.senestro.core.utils.statics.StaticAnimationUtils;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.senestro.core.utils.statics.StaticTimer;
import com.cyrimex.shibbeeplayer.app.R;

public class Main extends AppCompatActivity {
	
	//Define Variables
	private ToastAlert toast;
	private boolean activityCreated;
	private String actualPackageId;
	private String packageId;



	private  StorageUtils storageUtils;
	private  PermissionUtils permissionUtils;

	private  ImageView appIcon;

	// Permissions
	private  static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 2;
	/**
	 * Request codes passed to the permission requests and matched in onRequestPermissionsResult;
	 * storage uses 2 and phone state 1, and any other code is ignored there.
	 */
	private  static final int REQUEST_PHONE_STATE_PERMISSION = 1;
	
	
	// onCreate
	@Override
	@SuppressWarnings("all")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Main.class", "onCreate");
		AppBootstrap.initialize();
		StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
		setContentView(R.layout.main_activity);
		activityCreated();
        // Verified in onCreate rather than onResume, so coming back to this screen does not start
        // the permission flow again; only a new creation does.
        verifyPackageId();
	}
	
	
	
	// onStart
	@Override
	public void onStart() {
		super.onStart();
		Log.d("Main.class", "onStart");
	}
	
	
	
	// onResume
	@Override
	public void onResume() {
		super.onResume();
		Log.d("Main.class", "onResume");
	}
	
	
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("Main.class", "onUserLeaveHint");
	}
	
	
	@Override
	@RequiresApi(api = Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("Main.class", "onRequestPermissionsResult");
		if (requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION) {
			// Received permission result for external storage permission.
			if (grantResults.length > 0 && permissionUtils.isPermissionResultsGranted(grantResults)) {
				// Check phone state permission
				checkPhoneStatePermission();
			} else {
				errorToast("Storage permission is denied or not granted");
				// Check phone state permission
				checkPhoneStatePermission();
			}
		} else if (requestCode == REQUEST_PHONE_STATE_PERMISSION) {
			// Received permission result for read phone state permission.
			if (grantResults.length > 0 && permissionUtils.isPermissionResultsGranted(grantResults)) {
				// Start home
				startHome();
			} else {
				errorToast("Read phone state permission is denied or not granted");
				// Start home
				startHome();
			}
		}
	}
	
	
	

	//Activity Created
	private void activityCreated(){
		initViews();
		initVariables();
		// FLAG_SECURE keeps this window from being captured in screenshots or recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setVariables();
		setDesigns();
		//Set Activity Created
		activityCreated = true;
	}
	
	
	private void initVariables() {
		toast = new ToastAlert(this.getApplicationContext(), Main.this);
		actualPackageId = getApplicationContext().getPackageName();
		packageId = "com.cyrimex.shibbeeplayer.app";
        storageUtils = new StorageUtils(this.getApplicationContext());
        // permissionUtils is created here and must exist before verifyPackageId, which reads it
        // through packageIdVerified.
        permissionUtils = new PermissionUtils(this.getApplicationContext(), Main.this);
	}
	
	
	private void initViews() {
		appIcon = findViewById(R.id.main_app_icon);
	}
	

	
	private void setDesigns(){

	}
	
	private void setVariables(){
		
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
			finishAffinity();
			return;
		} else {

			packageIdVerified();
		}
	}

	private void packageIdVerified(){
		// Create and set notification channel.
		createNotificationChannel();
		activityCreated = false;

		// The dialog appears when either permission is missing; with both already granted the flow
		// goes straight to startHome.
		if (permissionUtils.storagePermissionIsNotGranted() || permissionUtils.readPhoneStatePermissionIsNotGranted()) {
			// A permission is not granted, create an alert dialog for the permission request.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Main.this);
			View view = getLayoutInflater().inflate(R.layout.permission_request, null);
			// Views
			Button cancelButton = view.findViewById(R.id.permission_request_layout_center_bottom_cancel_button);
			Button requestButton = view.findViewById(R.id.permission_request_layout_center_bottom_request_button);
			// Adding view to dialog.
			alertDialogBuilder.setView(view);
			// Not cancelable, so back presses and outside taps cannot dismiss it and one of the
			// two buttons must be chosen.
			alertDialogBuilder.setCancelable(false);
			final AlertDialog dialog = alertDialogBuilder.create();
			// Create listener.
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Declining closes this task's activities and then ends the process, so the
					// app does not run without asking.
					finishAffinity();
					System.exit(0);
				}
			});
			requestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// Only the request button leads on: the storage check runs first and reaches
					// the phone-state check directly or through the result callback.
					checkExternalStoragePermission();
				}
			});
			dialog.show();
			// Returning here keeps Home from starting before the permission chain ends.
			return;
		}

		// Permissions already granted, start home
		startHome();
	}
	
	
	
	
	
	
	
	//This Method Start Home Activity
	private void startHome(){
		// The icon's alpha animates from 1.0 toward 0.1 while the timer below waits.
		StaticAnimationUtils.alphaAnimation(appIcon, 1.0f, 0.1f, true, true, 500, null);
		// Home is started by the timer callback after the 4000 delay; SINGLE_TOP reuses a Home
		// already on top, and finish takes this screen off the back stack.
		StaticTimer.schedule(new StaticTimer.OnTimerListener() {
			@Override
			public void onRun() {
				Intent intent = new Intent(Main.this, Home.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		}, 4000);
	}

	/* **********************************************************************************************
	 * CREATE APP NOTIFICATION CHANNEL
	 * ********************************************************************************************** */
	private void createNotificationChannel() {
		// Notification channels exist only from Android 8.0 (API 26); older versions skip this
		// step.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils notificationUtils = new NotificationUtils(this.getApplicationContext());
			// Check app if already have notification channel.
			if (!notificationUtils.notificationChannelExists("notification.channel")) {
				notificationUtils.createNotificationChannel("notification.channel", "Notification Channel", "The application's notification channel.", true, true, true);
			}
		}
	}

	/* **********************************************************************************************
	 * CHECK EXTERNAL STORAGE PERMISSION
	 * ********************************************************************************************** */
	private void checkExternalStoragePermission() {
		// Check if external storage permission is not granted. then request permission
		if (permissionUtils.storagePermissionIsNotGranted()) {
			// The request is answered asynchronously in onRequestPermissionsResult under this
			// code, which then calls checkPhoneStatePermission.
			permissionUtils.requestStoragePermission(REQUEST_EXTERNAL_STORAGE_PERMISSION);
		} else {
			// Check phone state permission
			checkPhoneStatePermission();
		}
	}

	/* **********************************************************************************************
	 * CHECK PHONE STATE PERMISSION
	 * ********************************************************************************************** */
	private void checkPhoneStatePermission() {
		// Check if read phone state permission is not granted, then request permission
		if (permissionUtils.readPhoneStatePermissionIsNotGranted()) {
			// Its answer arrives in onRequestPermissionsResult, where Home is started whether or
			// not the permission was granted.
			permissionUtils.requestReadPhoneStatePermission(REQUEST_PHONE_STATE_PERMISSION);
		} else {
			// Start home
			startHome();
		}
	}
	
	
}
