package com.jalbebex.framework.service.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.jalbebex.framework.logging.AppLog;

import org.jsoup.Jsoup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares the installed version with the one the app store lists and reports to the handler:
 * what = 1 when a newer version exists (data "new_version"), 0 when up to date, -1 when the check
 * failed. Without a manual check only an available update is reported.
 */
public class VersionChecker {

    private static final String TAG = VersionChecker.class.getSimpleName();
    // The store page; the system property store.url (same %s form) points it at another server.
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=%s&hl=en";
    private static final Pattern CURRENT_VERSION = Pattern.compile("Current Version.*?>(\\d+(?:\\.\\d+)+)<", Pattern.DOTALL);
    private static final Pattern VERSION_DATA = Pattern.compile("\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"\\]\\]");

    private final Context context;
    private final Handler handler;
    private boolean manualCheck;

    public VersionChecker(Context context, Handler handler) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.handler = handler;
    }

    public VersionChecker setManualCheck(boolean manualCheck) {
        this.manualCheck = manualCheck;
        return this;
    }

    public void check() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String storeVersion = null;
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    storeVersion = fetchStoreVersion(context.getPackageName());
                    if (storeVersion == null) {
                        status = -1;
                    } else {
                        status = isNewer(storeVersion, info.versionName) ? 1 : 0;
                    }
                    AppLog.debug(TAG, "installed: " + info.versionName + ", store: " + storeVersion + ", status: " + status);
                } catch (Exception e) {
                    AppLog.error(TAG, "version check failed: " + e.getMessage());
                    status = -1;
                }

                if (manualCheck || status == 1) {
                    Message message = handler.obtainMessage(status);
                    Bundle data = new Bundle();
                    data.putString("new_version", storeVersion);
                    message.setData(data);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    private String fetchStoreVersion(String packageName) throws Exception {
        String html = Jsoup.connect(String.format(System.getProperty("store.url", STORE_URL), packageName))
                .timeout(30000)
                .get()
                .html();
        Matcher matcher = CURRENT_VERSION.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        matcher = VERSION_DATA.matcher(html);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Compares dotted versions part by part; "2.2.10" is newer than "2.2.6". Text after the digits
     * of a part (e.g. a "(6)" build suffix) is ignored.
     */
    private static boolean isNewer(String candidate, String installed) {
        if (installed == null) {
            return true;
        }
        String[] a = candidate.split("\\.");
        String[] b = installed.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? leadingNumber(a[i]) : 0;
            int y = i < b.length ? leadingNumber(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int leadingNumber(String part) {
        Matcher matcher = Pattern.compile("^\\s*(\\d+)").matcher(part);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
