package com.cyrimex.senestro.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 A utility class to display toast alerts in an Android activity.
 This class can be used to display various types of toast alerts with customizable text, color, size,
 background color, corner radius, and duration.
 */
public class ToastAlert {
    private Context context = null;
    private Activity activity = null;
    private View view = null;
    private Toast toast = null;

    public ToastAlert(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @SuppressLint("InflateParams")
    public void createToast(String text, int textColor, int textSize, int backgroundColor, int cornerRadius, int toastGravity, int toastDuration) {
        if (this.context != null) {
            if (this.activity != null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated with no parent, so layout params on its root are ignored.
                this.view = layoutInflater.inflate(R.layout.toast_layout, null);

                if (this.view != null) {
                    TextView textView = this.view.findViewById(R.id.custom_toast_container_text_view);
                    this.toast = new Toast(this.activity.getApplicationContext());
                    this.toast.setDuration(toastDuration);
                    this.toast.setView(this.view);

                    /** Set text size in SP */
                    textView.setTextSize(textSize);
                    /** Set text color */
                    textView.setTextColor(textColor);
                    textView.setText(text);
                    /** Set padding */
                    textView.setPadding(30, 30, 30, 30);
                    /** Set gravity */
                    textView.setGravity(Gravity.CENTER);

                    /** Create a GradientDrawable for the background */
                    GradientDrawable backgroundDrawable = new GradientDrawable();
                    backgroundDrawable.setColor(backgroundColor);

                    /** Set corner radius */
                    backgroundDrawable.setCornerRadius(cornerRadius);

                    /** Set the background drawable to the view */
                    this.view.setBackgroundDrawable(backgroundDrawable);

                    /** Elevation */
                    this.view.setElevation(10f);

                    /** Set the Toast gravity if needed */
                    switch (toastGravity) {
                        case 1:
                            /** Top */
                            this.toast.setGravity(Gravity.TOP, 0, 150);
                            break;
                        case 2:
                            /** Center */
                            this.toast.setGravity(Gravity.CENTER, 0, 0);
                            break;
                        case 3:
                            /** Bottom */
                            this.toast.setGravity(Gravity.BOTTOM, 0, 150);
                            break;
                    }

                }
            }
        }
    }

    /**
     * Does nothing until createToast has built a toast. The same toast can be shown again without
     * being rebuilt.
     */
    public void showToast() {
        if (this.context != null) {
            if (this.activity != null) {
                if (this.view != null) {
                    if (this.toast != null) {
                        this.toast.show();
                    }
                }
            }
        }
    }

}
