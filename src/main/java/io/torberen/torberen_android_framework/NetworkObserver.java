/*
 * Reports transitions between having and lacking Wi-Fi or mobile connectivity to a listener. The
 * constructor samples the current state into wasConnected, then registers for Wi-Fi broadcasts and
 * mobile data state changes. Every event funnels into checkConnectivity, which fires
 * onInternetConnected or onInternetDisconnected only when the new sample differs from
 * wasConnected. While the device stays offline, a one-shot 500 ms Timer re-runs the check until
 * connectivity returns or another event cancels it. stop unregisters both sources, drops the
 * context and cancels any pending recheck.
 */
package io.torberen.torberen_android_framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

class NetworkObserver extends BroadcastReceiver implements DataStateObserver.DataStateCallback
{
    interface NetworkListener
    {
        void onInternetConnected();
        void onInternetDisconnected();
    }

    private DataStateObserver phoneStateObserver;
    /**
     * Boxed, but the constructor sets it before any event can arrive, so the unboxing in
     * checkConnectivity never sees null. A failing first sample makes the constructor throw
     * instead.
     */
    private Boolean           wasConnected = null;
    private Timer             timer = null;
    private Context context = null;
    private NetworkListener listener = null;
    /**
     * Flips on the first broadcast. Registration delivers these sticky actions right away, and the
     * constructor's sample already covers that state.
     */
    private boolean receiverPrimed   = false;
    private String logTag = "NetworkObserver";

    NetworkObserver(Context context, NetworkListener listener)
    {
        SCLogger.d("NetworkObserver","init Network Observer");
        this.listener = listener;
        this.context = context;
        wasConnected = hasNetworkConnection();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        phoneStateObserver = new DataStateObserver(context, this);
        this.context.registerReceiver(this, intentFilter);
    }

    /**
     * Counts a network that is still connecting as connected. Throws NullPointerException when
     * stop has cleared the context or the connectivity manager is missing; callers catch it.
     */
    private boolean hasNetworkConnection()
    {
        if(context == null)
            throw new NullPointerException("isNetworkAvailable failed : context is not set");


        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(conMgr == null)
            throw new NullPointerException("isNetworkAvailable failed : can't get the connectivity manager");


        NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return (wifi != null && wifi.isConnectedOrConnecting() ) || (mobile != null && mobile.isConnectedOrConnecting());
    }

    /**
     * Reached from broadcasts, data state callbacks and Timer threads, hence synchronized.
     * Example: with wasConnected true and the device now offline, onInternetDisconnected fires and
     * nothing is scheduled. The next check that still finds no network starts the 500 ms polling,
     * and the first check that finds one fires onInternetConnected.
     */
    private synchronized void checkConnectivity()
    {
        boolean isConnected = false;

        try
        {
            isConnected = hasNetworkConnection();
        }
        catch (Exception e)
        {
            // A failed sample leaves the state untouched and schedules no recheck. This is what
            // happens once stop has cleared the context.
            return;
        }
        SCLogger.d(logTag, String.format("current connectivity : %b, previous was %b ", isConnected, wasConnected));
        // Cancelling first keeps at most one Timer pending. A new one is created only by the
        // offline branch below.
        cancelRecheck();

        if(wasConnected && !isConnected)
        {
            wasConnected = false;
            if(listener != null)
            {
                listener.onInternetDisconnected();
            }
        }
        else if(!wasConnected && isConnected)
        {
            wasConnected = true;
            if(listener != null)
            {
                listener.onInternetConnected();
            }
        }
        else if(!isConnected)
            scheduleRecheck();

    }

    private void scheduleRecheck()
    {
        synchronized (this)
        {
            // The null check prevents a second Timer while one is pending. Each Timer owns a
            // thread, and the task's checkConnectivity call cancels it through cancelRecheck.
            if (timer == null)
            {
                timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        checkConnectivity();
                    }
                }, 500);
            }
        }
    }

    private void cancelRecheck()
    {
        synchronized (this)
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onDataStateChanged()
    {
        checkConnectivity();
    }

    /**
     * Turns the NullPointerException from a cleared context or missing manager into false.
     */
    public synchronized boolean isNetworkAvailable()
    {
        try
        {
            return hasNetworkConnection();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }

    void stop()
    {
        phoneStateObserver.stop();
        phoneStateObserver = null;
        if(context != null)
        {
            context.unregisterReceiver(this);
            // With the context gone, later checks and isNetworkAvailable take their failure paths.
            context = null;
        }
        cancelRecheck();
    }


    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent != null ? intent.getAction() : null;
        // The first broadcast after registering is skipped
        if (action == null || !receiverPrimed)
        {
            receiverPrimed = true;
            return;
        }

        SCLogger.d("NetworkObserver::OnReceive", action);
        switch (action)
        {
            // Both actions fall through to the same check.
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                checkConnectivity();
        }
    }

}
