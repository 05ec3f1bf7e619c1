/*
 * One shared instance opens the file in append mode on each call, writes a single line prefixed
 * with the current date, and closes it in finally even if the write fails; synchronized keeps
 * lines from concurrent threads whole.
 */
package com.solroro.cloud.push;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

// Appends debug lines to <external storage>/<name>.log
public class LogToSDCard
{
    private static final LogToSDCard instance = new LogToSDCard();

    public static LogToSDCard getInstance()
    {
        return instance;
    }

    public synchronized void debug(String name, String message)
    {
        try
        {
            FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), name + ".log"), true);
            try
            {
                writer.write(new Date() + " " + message + "\n");
            }
            finally
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            // Write failures are only logged, never thrown to the caller.
            Log.w(LogToSDCard.class.getName(), "Cannot write the log: " + e.getMessage());
        }
    }
}
