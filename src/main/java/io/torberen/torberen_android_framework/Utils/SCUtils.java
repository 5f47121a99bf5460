/*
 * Small static helpers: a null check, a runtime permission check, a random 36-character identifier
 * and the app's display label.
 */
package io.torberen.torberen_android_framework.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

import java.util.Random;

public class SCUtils
{
	public static String assumeNotNull(String str) {
		if (str == null)
			throw new NullPointerException("assumeNotNull failed");
		return  str;
	}

	public static boolean checkPermission(Context context, String permission_name)
	{
		boolean result = true;
		// Context.checkSelfPermission exists from API 23, above LOLLIPOP_MR1. Older versions go
		// through the androidx PermissionChecker.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			if (context.checkSelfPermission(permission_name) != PackageManager.PERMISSION_GRANTED)
				result = false;
		} else
		{
			if (PermissionChecker.checkSelfPermission(context, permission_name) != PermissionChecker.PERMISSION_GRANTED)
				result = false;
		}

		return result;
	}


	/**
	 * Builds 36 characters from a new Random each call. The dashes give groups of 8, 4, 4, 4 and
	 * 12 characters.
	 */
	public static String generateRandomIdentifier()
	{
		char chr[] = new char[36];
		String str = "0123456789abcdefghijklmnopqrstuvwxyzABSCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();
		for (int i = 0; i < 36; ++i)
		{
			// nextInt can be negative, so the remainder lies strictly between minus and plus the
			// string length, and negating it gives a valid index.
			int v = rnd.nextInt() % str.length();
			if (v < 0) v = -v;
			// UUID-like layout: dashes at fixed positions
			if (i == 8 || i == 13 || i == 18 || i == 23)
			{
				chr[i] = '-';

			} else
			{
				chr[i] = str.charAt(v);
			}

		}
		return new String(chr);
	}


	public static String getAppLabel(Context context)
	{
		Context applicationContext = context.getApplicationContext();
		PackageManager packageManager = applicationContext.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try
		{
			applicationInfo = packageManager.getApplicationInfo(applicationContext.getApplicationInfo().packageName, 0);
		}
		catch (final PackageManager.NameNotFoundException ignored)
		{
		}

		// If the package lookup fails, the label is an empty string instead of null.
		return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "");
	}

}
