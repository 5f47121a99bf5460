/*
 * Listens for mobile data connection state changes through the telephony service and forwards each
 * one to a callback, without the state value. Listening starts in the constructor. stop switches
 * it off with LISTEN_NONE and drops both references, so later events reach no one.
 */
package io.torberen.torberen_android_framework;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class DataStateObserver extends PhoneStateListener
{
    void stop()
    {
        if(telephonyManager != null)
        {
            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
        }
        telephonyManager = null;
        callback = null;
    }

    interface DataStateCallback
    {
        void onDataStateChanged();
    }


    private TelephonyManager telephonyManager;
    private DataStateObserver.DataStateCallback callback;

    DataStateObserver(Context context, DataStateObserver.DataStateCallback callback)
    {
        this.callback = callback;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null when no telephony service is available. The observer
        // then receives no events, and stop has nothing to unregister.
        if(telephonyManager != null)
        {
            this.telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }


    @Override
    public void onDataConnectionStateChanged(int state)
    {
        super.onDataConnectionStateChanged(state);
        SCLogger.d("NetworkObserver::customPhoneStateListener", "detected data state change");
        if(callback != null)
        {
            callback.onDataStateChanged();
        }
    }
}
