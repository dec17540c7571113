package telephony;

public interface CallStateListener {

    // Called when the device is ringing (incoming call)
    void onStateRinging(String phoneNumber);

    // Called when the device is idle (no ongoing or incoming call)
    void onStateIdle();

    // Called when the device has an ongoing call
    void onStateOffHook();

}
