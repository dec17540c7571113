/*
 * Shows contact details and a WhatsApp shortcut, and sends the user back to Home on back press.
 * Startup restores the folder path from saved state, binds views, sets defaults, then takes the
 * path from the intent. Each onResume checks the running package name against a fixed id; on a
 * mismatch the task is closed, otherwise the text is filled and the WhatsApp view gets its click
 * listener. The folder path is only carried, returned to Home and saved across recreation.
 */
package com.cyrimex.shibbeeplayer.app.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.AppBootstrap;

import com.cyrimex.senestro.core.ToastAlert;
import com.cyrimex.senestro.core.utils.statics.StaticMiscUtils;
import com.cyrimex.shibbeeplayer.app.R;

public class Contact extends AppCompatActivity {
	
	//Define Variables
	private  ToastAlert toast;
	private  boolean activityCreated;
	private  String actualPackageId;
	private  String packageId;
	/**
	 * Starts as an empty string unless restored or passed in; getCurrentPath turns any null into
	 * an empty string.
	 */
	private  String currentPath;
	
	private  TextView whatsappContact;
	private  TextView contactText;
	
	
	// onCreate
	@Override
	@SuppressWarnings("all")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBootstrap.initialize();
		StaticMiscUtils.setThreadDefaultUncaughtExceptionHandler();
		setContentView(R.layout.contact_activity);
		// A screen recreated after rotation takes the path from its saved state, as the intent no
		// longer holds it.
		if (savedInstanceState != null) currentPath = savedInstanceState.getString("currentPath");
		activityCreated();
	}
	
	
	
	/**
	 * Instead of the default back step, Home is started with SINGLE_TOP and given the path, then
	 * this screen finishes; the skipped super call is what the lint suppression covers.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), Home.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("currentPath", getCurrentPath());
		startActivity(intent);
		this.finish();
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
		// Runs on every resume, so the contact text and click listener are set afresh each time
		// the screen comes back.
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
		initVariables();
		// FLAG_SECURE stops the system from capturing this window in screenshots or recordings.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		setVariables();
		setDesigns();
		//Set Activity Created
		activityCreated = true;
	}
	
	
	private void initVariables() {
		toast = new ToastAlert(this.getApplicationContext(), Contact.this);
		actualPackageId = getApplicationContext().getPackageName();
		packageId = "com.cyrimex.shibbeeplayer.app";
		if (currentPath == null) {
			currentPath = "";
		}
	}
	
	
	private void initViews() {
		whatsappContact = findViewById(R.id.contact_whatsapp_contact);
		contactText = findViewById(R.id.contact_text);
	}
	

	
	private void setDesigns(){

	}
	
	private void setVariables(){
		//getting currentPath intent
		if (getIntent().hasExtra("currentPath")){
			// The extra is dropped once read, so the path restored from saved state wins if this
			// intent is read again.
			currentPath = getIntent().getStringExtra("currentPath"); getIntent().removeExtra("currentPath");
		}
	}
	
	
	//Retrieve Current Folder Path
	private String getCurrentPath(){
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
			finishAffinity();
			return;
		} else {

			packageIdVerified();
		}
	}

	private void packageIdVerified(){
		setContactText();
		activityCreated = false;
		// Setting a listener replaces any earlier one, so repeated resumes leave a single listener
		// on the view.
		whatsappContact.setOnClickListener(v -> onWhatsappClicked(Contact.this, v));
	}
	
	
	
	
	
	
	
	//This Method Set The Contact Text
	private void setContactText(){
		contactText.setText("Email: info@mail.example\nCall: +2340000000000\n\nFor more information and enquiries, kindly contact us by the email or phone number above.");
	}
	
	
	//Open WhatsApp for WhatsApp Contact
	private void openWhatsapp(View anchorView) {
		normalToast("Opening WhatsApp...");
		// A failure to start the view intent, for example when no app handles the link, is caught
		// and only printed; the toast has already been shown by then.
		try {
			Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=+2340000000000&text=Your message here.");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static bridge that lets the click lambda reach the private openWhatsapp of the given
	 * instance.
	 */
	public static void onWhatsappClicked(Contact contact, View anchorView) {
		contact.openWhatsapp(anchorView);
	}

	
}
