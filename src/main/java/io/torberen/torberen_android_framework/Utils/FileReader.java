/*
 * Reads and writes whole text files in the app's private storage. It returns null or false instead
 * of throwing when the file is missing or I/O fails.
 */
package io.torberen.torberen_android_framework.Utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileReader
{
	public static String readFromFile(String path_file_config, Context context)
	{
		String ret = "";

		try
		{
			InputStream inputStream = context.openFileInput(path_file_config);

			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				// readLine strips line terminators and none are added back, so a multi-line file
				// comes back as one joined string.
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
			else
			    return null;
		}
		catch (FileNotFoundException e)
        {
			// A missing file is logged and reported as null, the same as a read error.
			Log.e("login activity", "File not found: " + e.toString());
			return null;
		}
		catch (IOException e)
        {
			Log.e("login activity", "Can not read file: " + e.toString());
			return null;
		}

		return ret;
	}


	public static boolean writeToFile(String path_file_config, String data, Context context)
	{
		try
		{
			// MODE_PRIVATE replaces any existing file. Try-with-resources closes the writer, which
			// flushes the text before true is returned.
			try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(path_file_config, Context.MODE_PRIVATE)))
			{
				outputStreamWriter.write(data);
			}
			return true;
		}
		catch (IOException e)
        {
			Log.e("Exception", "File write failed: " + e.toString());
			return false;
		}
	}
}
