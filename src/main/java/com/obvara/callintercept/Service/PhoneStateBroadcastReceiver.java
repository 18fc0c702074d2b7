package com.obvara.callintercept.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.obvara.callintercept.ResetAfterCall;

/**
 * The first phone-state broadcast registers the one listener with TelephonyManager; later
 * broadcasts leave it in place.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateBroadcastReceiver";
    Context mContext;
    /**
     * The listener of this process. It keeps the fields below of the receiver that created it.
     */
    private static CustomPhoneStateListener customPhoneListener;
    /**
     * Fields of this receiver instance, read and written by the listener it creates.
     */
    private int prev_state;
    String incoming_nr;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Used by the listener's IDLE branch to start ResetAfterCall. Set first: the listener may be
        // called at once, inside listen().
        mContext = context;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);// TelephonyManager object
        if (customPhoneListener == null) {
            customPhoneListener = new CustomPhoneStateListener();
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);    //Register our listener with TelephonyManager
        }
    }

    /* Custom PhoneStateListener */
    public class CustomPhoneStateListener extends PhoneStateListener {
        private static final String TAG = "CustomPhoneStateListener";

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Keeps the last non-empty number. Null or empty leaves the previous one.
            if(incomingNumber!=null && incomingNumber.length()>0) incoming_nr=incomingNumber;

            switch (state) {
                // Every IDLE report starts ResetAfterCall, whatever the previous state. The two
                // checks below only update prev_state.
                case TelephonyManager.CALL_STATE_IDLE:
                    if (prev_state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        prev_state = state;
                        //Answered Call which is ended
                    }
                    if (prev_state == TelephonyManager.CALL_STATE_RINGING) {
                        prev_state = state;
                        //if not ended by user, and just a normal cut
                    }

                    Intent i = new Intent(mContext, ResetAfterCall.class);
                    // Needed because the activity is started from a non-activity context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(i);


                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    prev_state = state;
                    //Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting.
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    prev_state = state;
                    //Device call state: Ringing. A new call arrived and is ringing or waiting. In the latter case, another call is already active.
                    break;
                default:
                    break;
            }
        }
    }


}
