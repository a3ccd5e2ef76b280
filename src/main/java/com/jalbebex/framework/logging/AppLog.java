/*
 * Writes app log lines to a per-day text file under external storage and to logcat, and packs log
 * files into zip archives. initialize must run first: it reads the package details used in headers
 * and file names, opens the shared CircularFileWriter on today's file, and writes either a header
 * for a new file or a newline for an existing one. info, warn, error and debug format and mask a
 * message, queue it in pendingLines and flush the queue to the writer once it holds more than 25
 * lines; flushAndGetAppLogFile forces that flush. All state is static and shared by every caller.
 */
package com.jalbebex.framework.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.jalbebex.framework.service.cloud.ServiceConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppLog
{
    private static final String TAG = AppLog.class.getSimpleName();

    /**
     * Switches checked on every log call: the first gates queueing for the file, the second gates
     * logcat output. They are independent, so both can be off at once.
     */
    public static boolean fileLogEnabled = true;
    public static boolean logcatEnabled = true;

    /**
     * Placeholders until initialize overwrites them. They appear in every header and in every name
     * built by buildFileName.
     */
    public static String packageName = "not_initialize_yet";
    public static int versionCode = 0;
    public static String versionName = "0";
    /**
     * Lines that are formatted but not yet written. Only flushPending removes entries, so lines
     * pile up while no writer is available.
     */
    private static ConcurrentLinkedQueue<String> pendingLines = new ConcurrentLinkedQueue<String>();
    /**
     * Shared across threads, so formatEntry locks on it, because SimpleDateFormat is not
     * thread-safe.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss.SSS");
    private static CircularFileWriter logWriter = null;
    /**
     * The file that logWriter was opened on, returned by flushAndGetAppLogFile. It stays null
     * until openWriter runs.
     */
    private static File logFile = null;

    /**
     * Package fields are read first because buildHeader and getAppLogFile both build their text
     * from them.
     */
    public static void initialize(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        }
        catch (Exception e) {
            Log.e("ERROR", "Error when initialize file log with version code and version name");
            e.printStackTrace();
        }

        File file = getAppLogFile();
        // 26214400 bytes is 25 MiB. A larger file is deleted and the same path is fetched again;
        // it then no longer exists, so the first branch below writes a fresh header.
        if (file.length() > 26214400L) {
            file.delete();
            file = getAppLogFile();
        }
        Log.d(TAG, "initialize appLog file: " + file.getName() + ", exist: " + file.exists() + ", cirFile: " + logWriter + ", file size: " + file.length());
        // A missing file is opened at position 0 and gets a header, which is skipped if the writer
        // failed to open.
        if (file.exists() == false)
        {
            try
            {
                openWriter(file, 0);
                if (logWriter.isOpen()) {
                    byte[] buffer = buildHeader("APP LOG").getBytes("UTF-8");
                    logWriter.write(buffer, 0, buffer.length);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        else
        {
            try
            {
                String header = buildHeader("APP LOG");
                byte[] buffer = header.getBytes("UTF-8");
                // The start position defaults to the header length. For example, a 10000-byte file
                // with a 400-byte header gives position 10000, while a file no longer than its
                // header keeps 400. Here the file is at most 26214400 bytes because of the delete
                // above.
                long numOfWriteBytes = buffer.length;

                // Append log to last file instead of clear the log
                if (file.length() > buffer.length && file.length() < 26214400L)
                {
                    numOfWriteBytes = file.length();
                }

                // If openWriter already holds an open writer from an earlier call, that writer is
                // kept and this position is ignored.
                openWriter(file, numOfWriteBytes);

                // Append additional new line
                if (logWriter.isOpen())
                {
                    byte[] newLine = "\n".getBytes("UTF-8");
                    logWriter.write(newLine, 0, newLine.length);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces logWriter only when there is none or it is closed, so repeated calls keep the first
     * open file. An open failure is only printed, so callers check isOpen before writing.
     */
    private static void openWriter(File file, long pos)
    {
        if (logWriter == null || logWriter.isOpen() == false)
        {
            logWriter = new CircularFileWriter(file, pos);
            logFile = file;
            logWriter.setMaxSize(25600L);
            try
            {
                logWriter.open();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a banner from the package fields, device make and model, SDK level, current date with
     * zone offset, default time zone and ServiceConfig's base URL. If it is called before
     * initialize, the placeholder values appear.
     */
    public static String buildHeader(String name) {
        // A new formatter per call, so this method never shares one across threads.
        SimpleDateFormat simpleTimestampFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss Z");
        StringBuilder sb = new StringBuilder();
        sb.append("======================= ").append(name).append(" ====================\n");
        sb.append("Package: ").append(packageName).append("\n");
        sb.append("Version: ").append(versionName).append("\n");
        sb.append("Version code: ").append(versionCode).append("\n");
        sb.append("Phone manufacturer: ").append(Build.MANUFACTURER).append(" model: ")
                .append(Build.MODEL).append("\n");
        sb.append("Android SDK: ").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("Date: ").append(simpleTimestampFormat.format(new Date())).append("\n");
        sb.append("Time zone: ").append(TimeZone.getDefault().getDisplayName()).append("\n");
        sb.append("Server URL: ").append(ServiceConfig.getBaseUrl()).append("\n");
        sb.append("================================================================\n");
        String header = sb.toString();
        return header;
    }

    /**
     * Runs logcat with -d, which prints the current buffer and exits, and -v time, then writes a
     * header and every line to logFile, replacing its old content. On IOException the error is
     * logged and the same File is returned, possibly only partly written.
     */
    public static File dumpLogcat(File logFile) {
        try {
            Process process = Runtime.getRuntime().exec("logcat -d -v time");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            BufferedWriter writer  = new BufferedWriter(new FileWriter(logFile));

            writer.write(buildHeader("LOG CAT DUMP"));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                writer.write(line + "\n");
            }
            writer.flush();
            writer.close();
            bufferedReader.close();

        } catch (IOException e) {
            error(TAG, e.getMessage());
        }

        return logFile;
    }

    public static File getLogcatFile() {
        return new File(getLogDirectory(), buildFileName("logcat"));
    }

    /**
     * The name includes today's date through buildFileName, so each day starts a new log file.
     */
    public static File getAppLogFile() {
        return new File(getLogDirectory(), buildFileName("log"));
    }

    /**
     * mkdir creates only the last path level. This works because getStorageDir has already created
     * the parent. A failed mkdir is not reported.
     */
    public static File getLogDirectory() {

        File logDir = new File(getStorageDir(), "Logs");

        if (!logDir.exists())
            logDir.mkdir();

        return logDir;

    }

    private static File getStorageDir() {
        File hubbleDir = new File(Environment.getExternalStorageDirectory(), "SmartNursery");
        if (!hubbleDir.exists())
            hubbleDir.mkdir();
        return hubbleDir;
    }

    /**
     * Yields package_versionName_versionCode_yyyy_MMM_dd_type.txt. For type log before initialize,
     * that is not_initialize_yet_0_0_, then the date, then _log.txt. The month is a
     * locale-dependent abbreviation.
     */
    public static String buildFileName(String type) {
        String filename = null;
        SimpleDateFormat s = new SimpleDateFormat("yyyy_MMM_dd");
        filename = packageName + "_" + versionName + "_" + versionCode + "_" + s.format(new Date()) + "_" + type + ".txt";
        return filename;
    }

    public static File zipFiles(File[] files) throws IOException {
        // number of times it has retry
        return zipFilesWithRetry(files, 0);
    }

    /**
     * Writes each file as a DEFLATED entry named after the file into one zip per day in the log
     * directory, first deleting any zip with that name. Each file is read twice: once to compute
     * its CRC32 and once to copy its bytes. The CRC and the on-disk length are set on the entry
     * before it is opened.
     */
    public static File zipFilesWithRetry(File[] files, int retry) throws IOException {
        File zipFile = new File(getLogDirectory(), buildFileName("app_logs"));

        if (zipFile.exists()) {
            Log.w("AppLog", "Delete old zip file: " + zipFile.delete());
        }

        Log.d(TAG, "zipFile: "+zipFile.getAbsolutePath()+", SDK version: "+Build.VERSION.SDK_INT);

        FileOutputStream dest = new FileOutputStream(zipFile);
        ZipOutputStream out = new ZipOutputStream(dest);

        for (int i = 0; i < files.length; i++)
        {
            byte data[] = new byte[1024];

            // Get CRC32 checksum
            CRC32 crc32 = new CRC32();

            BufferedInputStream fi = new BufferedInputStream(new FileInputStream(files[i]));
            crc32.reset();

            int count = 0;
            while ((count = fi.read(data)) != -1)
            {
                crc32.update(data, 0, count);
            }
            fi.close();

            // call fresh buffered stream again
            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(files[i]));
            ZipEntry entry = new ZipEntry(files[i].getName());

            entry.setMethod(ZipEntry.DEFLATED);

            // The compressed size is preset only up to SDK 23 and when retry is below 1
            if (Build.VERSION.SDK_INT > 23 || retry >= 1)
            {
                entry.setCompressedSize(-1);
            }
            else
            {
                entry.setCompressedSize((long) files[i].length());
            }

            // The counter goes up once per file. On an initial call the files see retry 0, 1, 2,
            // and so on at the check above. So the -1 branch is taken for the second and later
            // files on SDK 23 and below.
            retry += 1;
            entry.setSize((long) files[i].length());
            entry.setCrc((long) crc32.getValue());
            try
            {
                // If opening the entry fails, the error is logged and the loop still copies the
                // file's bytes into the stream.
                out.putNextEntry(entry);
            }
            catch (Exception e)
            {
                error(TAG, "current file: " + files[i].getAbsolutePath());
                error(TAG, "Exception: " + e.toString());
            }

            while ((count = origin.read(data)) != -1)
            {
                out.write(data, 0, count);
            }
            try
            {
                out.closeEntry();
                origin.close();
            }
            catch (Exception e)
            {
                error("zipFile", e.getMessage());
                // retry has already been raised for this file, so on an initial call it equals 1
                // only when closing the first entry fails. The zip is then rebuilt at the same
                // path with retry 1, which gives every entry compressed size -1. The nested call
                // starts at 1 and never recurses again. Failures on later files are only logged.
                if (retry == 1)
                {
                    debug("zipFile", "Zip time 2");
                    zipFilesWithRetry(files, retry);
                }
            }
        }

        // Closing writes the zip's central directory. The File is returned even if some entries
        // failed.
        out.close();
        return zipFile;
    }

    /**
     * Zips one file into zipFilePath as a single entry always named hubblelog.log, whatever the
     * source name. If the source cannot be read, an empty entry with the fixed name below is added
     * instead and true is still returned. The method returns false only when creating, adding to
     * or closing the zip throws.
     */
    public static boolean compressLogFile(String filePath, String zipFilePath) {

        boolean isDone = false;
        try
        {

            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            File file = new File(filePath);
            try
            {
                byte data[] = new byte[2048];
                Log.i(TAG, "FILE PATH: " + filePath);
                FileInputStream fi = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                ZipEntry entry = new ZipEntry("hubblelog.log");
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            catch (Exception e)
            {

                e.printStackTrace();

                out.putNextEntry(new ZipEntry("Phone is rooted"));
            }
            out.close();
            isDone = true;

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return isDone;
    }

    /**
     * Queues the file line and, once the queue holds 26 lines, flushes the whole queue. The logcat
     * text is formatted separately, without timestamp or level. warn, error and debug follow the
     * same steps with their own level word and logcat call.
     */
    public static void info(String tag, String message, Object... args)
    {
        if (fileLogEnabled)
        {
            String data = formatEntry(tag + "\tINFO", message, args);
            pendingLines.add(data);

            if (pendingLines.size() > 25)
            {
                flushPending();
            }
        }

        if (logcatEnabled) {
            Log.i(tag, formatMessage(message, args));
        }
    }

    public static void error(String tag, String message, Object... args) {
        if (fileLogEnabled)
        {
            String data = formatEntry(tag + "\tERROR", message, args);
            pendingLines.add(data);
            // The size check runs after each add, so if flushing keeps failing and the queue stays
            // above 25, every call retries the flush.
            if (pendingLines.size() > 25) {
                flushPending();
            }
        }

        if (logcatEnabled) {
            Log.e(tag, formatMessage(message, args));
        }
    }

    public static void warn(String tag, String message, Object... args) {
        if (fileLogEnabled) {
            String data = formatEntry(tag + "\tWARN", message, args);
            pendingLines.add(data);
            if (pendingLines.size() > 25) {
                flushPending();
            }
        }

        if (logcatEnabled) {
            Log.w(tag, formatMessage(message, args));
        }
    }

    public static void debug(String tag, String message, Object... args)
    {

        if (fileLogEnabled)
        {
            String data = formatEntry(tag + "\tDEBUG", message, args);
            pendingLines.add(data);
            if (pendingLines.size() > 25)
            {
                flushPending();
            }
        }

        if (logcatEnabled) {
            Log.d(tag, formatMessage(message, args));
        }
    }

    /**
     * String.format runs only when arguments are passed, so a message with a literal % and no
     * arguments is kept as it is. If String.format rejects the pattern or its arguments, the raw
     * message plus ". Arguments format error" is used. Masking runs last, on the final text.
     */
    private static String formatMessage(String message, Object... args)
    {
        String data = message == null ? "" : message;
        try
        {
            if (args != null && args.length > 0)
            {
                data = String.format(data, args);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            data += ". Arguments format error";
        }

        data = maskSecrets(data);
        return data;
    }

    /**
     * Produces timestamp, tab, tag, tab, level, two tabs, message. For example, tag Net at INFO
     * gives the timestamp followed by \tNet\tINFO\t\t and the message. Masking runs after the
     * prefix is added.
     */
    private static String formatEntry(String type, String message, Object... args)
    {
        String data = message == null ? "" : message;
        try
        {
            if (args != null && args.length > 0)
            {
                data = String.format(data, args);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            data += ". Arguments format error";
        }

        data = type + "\t\t" + data;
        // SimpleDateFormat keeps internal state while it formats, so concurrent callers take turns
        // on the shared instance.
        synchronized (timestampFormat)
        {
            data = timestampFormat.format(new Date()) + "\t" + data;
        }
        data = maskSecrets(data);
        return data;
    }

    /**
     * Replaces the values of api_key, password and authentication_token with HIDDEN, in both
     * key=value and quoted JSON forms. The JSON forms lose their quotes, so "api_key":"x" becomes
     * api_key:HIDDEN. authentication_token matches up to the next comma. For password in a
     * single-line message, everything from the key to the end is replaced, including any later
     * fields.
     */
    private static String maskSecrets(String text)
    {
        String data = text.replaceAll("api_key=[\\w[+-_]]+", "api_key=HIDDEN");
        data = data.replaceAll("password=(.*)$", "password=HIDDEN");
        data = data.replaceAll("authentication_token=([^,]+)", "authentication_token=HIDDEN");
        data = data.replaceAll("\"api_key\":\"[\\w[+-_]]+\"", "api_key:HIDDEN");
        data = data.replaceAll("\"password\":\"(.*)$", "password:HIDDEN");
        data = data.replaceAll("\"authentication_token\":\"([^,]+)\"", "authentication_token:HIDDEN");
        return data;
    }

    /**
     * Being synchronized makes this the only remover from the queue. Polling as many items as were
     * iterated therefore removes exactly the lines written, even while other threads append at the
     * tail. Lines are counted and dropped even when the writer is closed. Any exception, including
     * a null logWriter before initialize, skips the removal, so lines written before it are
     * written again on the next flush.
     */
    public synchronized static void flushPending()
    {
        try
        {
            int written = 0;
            for (String log : pendingLines)
            {
                if (logWriter.isOpen())
                {
                    byte[] buffer = (log + "\n").getBytes("UTF-8");
                    logWriter.write(buffer, 0, buffer.length);
                }
                written++;
            }

            for (; written > 0; written--)
            {
                pendingLines.poll();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "flush log error");
        }
    }

    /**
     * Copies src into dst, replacing dst. The nested finally blocks close the output and then the
     * input, even when a read or write throws.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        try
        {
            OutputStream out = new FileOutputStream(dst);
            try
            {            // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                out.flush();
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Flushes queued lines so the returned file holds them, then returns the writer's file or, if
     * none was opened, today's app log path.
     */
    public static File flushAndGetAppLogFile()
    {
        flushPending();
        return logFile != null ? logFile : getAppLogFile();
    }

    /**
     * A null or empty action becomes Action and a missing path becomes empty. The text is
     * formatted here and passed to debug with no arguments, so % signs in the path are not read as
     * format codes a second time.
     */
    public static void logNavigation(String action, String path)
    {
        try
        {
            action = TextUtils.isEmpty(action) ? "Action" : action;
            path = TextUtils.isEmpty(path) ? "" : path;
            debug("AppNavigation", String.format("%1$s : %2$s", action, path));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "" + ex.getMessage());
        }
    }
}
