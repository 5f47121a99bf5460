/*
 * Saves uncaught exceptions to a private file and sends the saved text on the next construction.
 * Once register has installed it as the default handler, a crash builds a report from the stack
 * trace plus device and firmware fields from Build. The report is written to the file
 * torberen_error, and the earlier handler is restored and called before the process ends. A later
 * constructor reads that file, deletes it and posts the text as the form field error through
 * OkHttp, logging the outcome. Both paths share the context field, so after clearContext, storing
 * fails inside its catch block.
 */
package io.torberen.torberen_android_framework;

import android.content.Context;
import android.os.Build;

import io.torberen.torberen_android_framework.Utils.ClassLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

class CrashReporter implements Thread.UncaughtExceptionHandler
{
    /**
     * Default handler seen when register ran. unregister puts it back and uncaughtException passes
     * the crash to it. It stays null if register never installed this handler or no default
     * existed.
     */
    private Thread.UncaughtExceptionHandler   previousHandler = null;

    private ClassLogger logger = new ClassLogger("ExceptionHandler");

    private Context context;

    /**
     * Returns at once because enqueue runs the request on OkHttp's dispatcher threads. The
     * callbacks only log, so a failed send is not retried.
     */
    private void sendReport(String stackTrace)
    {
        RequestBody body = new FormBody.Builder().add("error", stackTrace).build();
        Request request = new  okhttp3.Request.Builder().url("https://reports.example/error_handler.php").post(body).build();

        Tls12SocketFactory.getNewHttpClient().newCall(request).enqueue(new Callback()
        {

            @Override
            public void onFailure(okhttp3.Call call, IOException e)
            {
                logger.info("send", "requestFailed", e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException
            {
                ResponseBody body = response.body();

                // ResponseBody.string reads the whole body into memory.
                if (body != null)
                {
                    logger.info("send",body.string());

                }
                else
                    logger.info("send", "no body");

            }
        });

    }

   private boolean fileExists(Context context, String filename)
    {
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists())
            return false;

        return true;
    }

    /**
     * Joins lines with no separator, since readLine drops line endings: a file holding a, newline,
     * b is sent as ab. The file is deleted only after a full read succeeds. On an exception it
     * stays for the next construction, and whatever was read is still sent.
     */
    private void loadStoredReport()
    {
        StringBuilder stackTrace = new StringBuilder();
        try
        {
            // No file is the normal case after a run that ended without a crash.
            if(fileExists(context, "torberen_error") == false)
                return;

            InputStream inputStream = context.openFileInput("torberen_error");
            InputStreamReader inputStreamReader =  new InputStreamReader(inputStream);

            BufferedReader bufferReader = new BufferedReader(inputStreamReader);
            String line = null;

            while ( (line = bufferReader.readLine()) != null )
            {
                stackTrace.append(line);
            }
            inputStream.close();
            context.deleteFile("torberen_error");

        }
        catch (Exception e)
        {
            logger.info("read", "failed to get trace", e);
        }

        // An empty or missing file sends nothing.
        if(stackTrace.length() > 0)
        {
            sendReport(stackTrace.toString());
        }
    }


    /**
     * MODE_PRIVATE replaces any earlier content, so only the latest crash is kept until the next
     * construction sends it.
     */
    private void storeReport(String stackTrace)
    {
        try
        {
            FileOutputStream outputStream = context.openFileOutput("torberen_error", Context.MODE_PRIVATE);
            outputStream.write(stackTrace.getBytes());
            outputStream.close();
        }
        catch (Exception e)
        {
            logger.error("store", "failed to store trace", e);
        }
    }

    /**
     * Any report left by an earlier crashed process goes out here, before register can be called.
     */
    CrashReporter(Context ctxt)
    {
        context = ctxt;
        loadStoredReport();
    }

    void clearContext()
    {
        context = null;
    }

    /**
     * Nothing left to do: the constructor has already sent the stored report and deleted it.
     */
    void report()
    {
    }


    /**
     * Installs only when Torberen.trackError is set, keeping the prior handler for chaining and
     * for unregister.
     */
    void register()
    {
        if(Torberen.trackError)
        {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Restores only while this object is still the default, so a handler that other code installed
     * after register is left in place.
     */
    void unregister()
    {
        if(Thread.getDefaultUncaughtExceptionHandler() == this)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }



    /**
     * The report is written first so it survives even if the earlier handler ends the process.
     * unregister runs before delegating, so the default no longer points here. System.exit(10)
     * ends the process when there is no earlier handler or when that handler returns.
     */
    @Override
    public  void uncaughtException(Thread t, Throwable e)
    {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        String stackTrace = "************ CAUSE OF ERROR ************\n\n";
        stackTrace += result.toString();

        // Get Device Information
        String device = "\n************ DEVICE INFORMATION ***********\n";
        device += "Brand: " + Build.BRAND + "\n";
        device += "Device: " + Build.DEVICE + "\n";
        device += "Model: " + Build.MODEL + "\n";
        device += "Id: " + Build.ID + "\n";
        device += "Product: " + Build.PRODUCT + "\n";

        stackTrace += device;

        // Firmware
        String firmware = "\n************ FIRMWARE ************\n";
        firmware += "SDK: " + Build.VERSION.SDK + "\n";
        firmware += "Release: " + Build.VERSION.RELEASE + "\n";
        firmware += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
        stackTrace += firmware;

        storeReport(stackTrace);
        unregister();
        if(previousHandler != null)
            previousHandler.uncaughtException(t, e);


        System.exit(10);
    }
}
