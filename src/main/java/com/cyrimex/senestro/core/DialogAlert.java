/*
 * Wraps an AppCompat AlertDialog around an inflated custom layout that holds a title, a message
 * and two buttons. Callers set the texts, the click and dismiss callbacks and cancelability, then
 * call show. Construction inflates the views, and every public method does nothing unless that
 * inflation succeeded. show hides any view whose text is empty, creates the dialog from the
 * builder only once and displays it. dismiss closes the dialog and makes all views visible again.
 * reset drops the dialog and views and inflates fresh ones.
 */
package com.cyrimex.senestro.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class DialogAlert {

    private final Context context;
    private final Activity activity;

    private AlertDialog.Builder builder = null;
    private AlertDialog dialog = null;
    private View view = null;
    private TextView title = null;
    private TextView message = null;
    private Button negativeButton = null;
    private Button positiveButton = null;

    /**
     * False when inflation threw, which turns every method into a no-op.
     */
    private boolean isInitialized = false;
    /**
     * Set by show and cleared by dismiss or reset; it stays true if Back or an outside touch
     * closes the dialog, which show detects with isShowing.
     */
    private boolean isDialogDisplayed = false;
    /**
     * Keeps builder.create to one call per initialization, so builder settings made after the
     * first show reach no dialog until reset.
     */
    private boolean isDialogCreated = false;

    // constructor
    public DialogAlert(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        initializeDialogAlert();
    }

    // private methods
    private void hideViews() {
        if (isInitialized) {
            // Texts left empty hide their view; e.g. with only a title and positive text set, two
            // of the four views are shown.
            if (title.getText().toString().isEmpty()) title.setVisibility(View.GONE);
            if (message.getText().toString().isEmpty()) message.setVisibility(View.GONE);
            if (negativeButton.getText().toString().isEmpty()) negativeButton.setVisibility(View.GONE);
            if (positiveButton.getText().toString().isEmpty()) positiveButton.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InflateParams")
    private void initializeDialogAlert() {
        try {
            builder = new AlertDialog.Builder(activity);
            // The layout is inflated with a null root, so the builder's setView attaches it and
            // the root's XML layout params are not applied.
            view = activity.getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
            title = view.findViewById(R.id.alert_dialog_title);
            message = view.findViewById(R.id.alert_dialog_message);
            negativeButton = view.findViewById(R.id.alert_dialog_negative_button);
            positiveButton = view.findViewById(R.id.alert_dialog_positive_button);
            builder.setView(view);
            isInitialized = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showViews() {
        if (isInitialized) {
            // Undoes hideViews so texts set after a dismiss can appear on the next show.
            if (title.getVisibility() == View.GONE) title.setVisibility(View.VISIBLE);
            if (message.getVisibility() == View.GONE) message.setVisibility(View.VISIBLE);
            if (negativeButton.getVisibility() == View.GONE) negativeButton.setVisibility(View.VISIBLE);
            if (positiveButton.getVisibility() == View.GONE) positiveButton.setVisibility(View.VISIBLE);
        }
    }

    // public methods
    public void dismiss() {
        if (isInitialized) {
            if (isDialogDisplayed) {
                dialog.dismiss();
                showViews();
                isDialogDisplayed = false;
            }
        }
    }

    public void reset() {
        try {
            if (isDialogDisplayed) {
                dialog.dismiss();
                dialog.cancel();
            }
            // Callbacks, texts and cancel settings are lost here and must be set again on the new
            // views and builder.
            dialog = null;
            builder = null;
            view = null;
            title = null;
            message = null;
            negativeButton = null;
            positiveButton = null;
            isInitialized = false;
            isDialogDisplayed = false;
            isDialogCreated = false;
            initializeDialogAlert();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setButtonsClickCallback(ButtonsClickCallback listener) {
        if (isInitialized) {
            // These are layout buttons, not dialog buttons, so a click does not close the dialog;
            // the callback must call dismiss itself.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.negativeButtonClick();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.positiveButtonClick();
                }
            });
        }
    }

    public void setCancelable(boolean value) {
        if (isInitialized) {
            builder.setCancelable(value);
            // The builder flag reaches only a dialog created later; an existing dialog gets only
            // its outside-touch rule updated here.
            if (isDialogCreated) dialog.setCanceledOnTouchOutside(value);
        }
    }

    public void setMessage(String value) {
        // A null value keeps the current text; an empty string clears it, so the view is hidden on
        // the next show.
        if (isInitialized && value != null) message.setText(value);
    }

    public void setNegativeButton(String value) {
        if (isInitialized && value != null) negativeButton.setText(value);
    }

    public void setOnDialogDismiss(DialogDismissCallback callback) {
        if (isInitialized) {
            // Stored on the builder, so it only applies to a dialog created after this call.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (callback != null) callback.onDialogDismiss();
                }
            });
        }
    }

    public void setPositiveButton(String value) {
        if (isInitialized && value != null) positiveButton.setText(value);
    }

    public void setTitle(String value) {
        if (isInitialized && value != null) title.setText(value);
    }

    public void show() {
        if (isInitialized) {
            // Back or a touch outside closes the dialog without dismiss: restore its views first.
            if (isDialogDisplayed && !dialog.isShowing()) dismiss();
            if (!isDialogDisplayed) {
                hideViews();
                // Reusing the created dialog keeps the same views, whose texts and visibility were
                // updated in place.
                if (!isDialogCreated) {
                    dialog = builder.create();
                    isDialogCreated = true;
                }
                dialog.show();
                isDialogDisplayed = true;
            }
        }
    }

    // public static class
    public static class SimpleButtonsClickCallback implements ButtonsClickCallback {

        @Override
        public void negativeButtonClick() {
            // do nothing
        }

        @Override
        public void positiveButtonClick() {
            // do nothing
        }
    }

    // public interface
    public interface ButtonsClickCallback {

        void negativeButtonClick();

        void positiveButtonClick();
    }

    public interface DialogDismissCallback {

        void onDialogDismiss();
    }
}
