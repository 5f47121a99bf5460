/*
 * Process-wide singleton that plays the default ringtone and can vibrate until stopRing is called.
 * The ringing and vibrating flags keep either one from being started twice.
 */
package io.torberen.torberen_android_framework.Utils;

import android.Manifest;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

public class Ring
{
	private static Ring instance = null;
	private boolean ringing = false;
	private boolean vibrating = false;

	private Vibrator vibrator = null;
	private Ringtone ringtone = null;

	public static Ring getInstance()
	{
		if (Ring.instance == null)
		{
			Ring.instance = new Ring();
		}

		return Ring.instance;
	}

	private Ring()
	{
	}


	public synchronized boolean isRingSoundActive()
	{
		return this.ringing;
	}

	public boolean isVibrateActive(){return vibrating;}


	public synchronized void startRing(Context context, boolean doVibrate, long [] pattern)
	{
		if(SCUtils.checkPermission(context, Manifest.permission.VIBRATE) && doVibrate && !vibrating)
		{
			this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// The default pattern waits 0 ms, vibrates 500 ms and pauses 1000 ms. Repeat index 0
			// loops it from the start until it is cancelled.
			long [] pattern_vibrate = new long[]{ 0, 500, 1000};
			if(pattern != null)
				pattern_vibrate = pattern;

			if (this.vibrator != null)
				this.vibrator.vibrate(pattern_vibrate, 0);

			this.vibrating = true;
		}

		// The ringtone is looked up only when it is not already ringing. Looping is set only on
		// API 28 and later, where Ringtone.setLooping exists.
		if (!this.ringing)
		{
			this.ringing = true;

			Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			this.ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), ringtoneUri);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.ringtone != null)
				this.ringtone.setLooping(true);
		}
		// play runs on every call, including when this ringtone is already playing.
		if (this.ringtone != null) this.ringtone.play();
    }

	public synchronized void stopRing()
    {
        if (this.vibrator != null)
        {
            if (this.vibrator.hasVibrator())
                this.vibrator.cancel();
        }
        if (this.ringtone != null)
        {
            this.ringtone.stop();
        }

        // Clearing both flags lets the next startRing fetch a fresh ringtone and restart
        // vibration.
        this.vibrating = false;
        this.ringing = false;
    }
}
