/*
 * Reads the state extra of each phone-state broadcast and makes at most one matching call on the
 * listener given at construction, which stays fixed for the receiver's life.
 */
package com.cyrimex.shibbeeplayer.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import telephony.CallStateListener;

/**
 * Turns phone-state broadcasts into the calls of one CallStateListener.
 */
public class PhoneState extends BroadcastReceiver {
    private final CallStateListener callStateListener;

    public PhoneState(CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Comparing from the constant side means a missing state extra matches nothing and is
        // ignored, as is any other value. The incoming number may be absent, and then null is
        // passed.
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callStateListener.onStateRinging(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callStateListener.onStateOffHook();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            callStateListener.onStateIdle();
        }
    }
}
