/*
 * Collects stateless helpers for the analysis client: it maps each SubmissionStat to an icon and a
 * button label, hashes files with MD5, and joins the cache's real hashes into one sorted,
 * space-separated string. It also checks whether Wi-Fi or mobile data is connected, sends the
 * app's status broadcasts, opens an email chooser, and starts the background service to submit
 * everything. sendSubmitAllIntent links the parts: it runs the connectivity check first, then
 * sends a no-connection broadcast or starts AndrubisService. getTopLevelTimeUnit turns a
 * millisecond duration into a rounded label such as "~3 days".
 */
package org.telriza.andrubis.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.twmacinta.util.MD5;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telriza.andrubis.R;
import org.telriza.andrubis.cache.AppsCache;
import org.telriza.andrubis.intent.AndrubisIntent;
import org.telriza.andrubis.log.LogConst;
import org.telriza.andrubis.model.SubmissionStat;
import org.telriza.andrubis.service.AndrubisService;

public class Utils {

    /**
     * MIME type for the send intent, so the chooser offers mail apps rather than every app that
     * accepts plain text.
     */
    private static final String MAIL_TYPE = "message/rfc822";

    /**
     * Request prefixes that getSanitaziedRequest strips from the start of a request string.
     */
    private static final String METHOD_POST = "POST";
    private static final String METHOD_GET = "GET";

    /**
     * Groups states by icon: ERROR, ERROR_ANDRUBIS_BACKEND, INCOMPATIBLE_API_LEVEL and
     * FILE_TOO_BIG share the error icon; ANALYZING, CHECKING and RETRY share one progress icon;
     * each verdict from GOOD to MALICIOUS has its own. Any state not listed gives null, and a null
     * stat throws NullPointerException at the switch.
     */
    public static Drawable getDrawable(Context context, SubmissionStat stat) {
        Drawable drawable;
        switch (stat) {
        case ERROR:
            drawable = context.getResources().getDrawable(R.drawable.error);
            break;
        case ERROR_ANDRUBIS_BACKEND:
            drawable = context.getResources().getDrawable(R.drawable.error);
            break;
        case INCOMPATIBLE_API_LEVEL:
            drawable = context.getResources().getDrawable(R.drawable.error);
            break;
        case SUBMIT:
            drawable = context.getResources().getDrawable(R.drawable.submit);
            break;
        case ANALYZING:
            drawable = context.getResources().getDrawable(R.drawable.analyzing_retry);
            break;
        case CHECKING:
            drawable = context.getResources().getDrawable(R.drawable.analyzing_retry);
            break;
        case RETRY:
            drawable = context.getResources().getDrawable(R.drawable.analyzing_retry);
            break;
        case GOOD:
            drawable = context.getResources().getDrawable(R.drawable.good_details);
            break;
        case NOTICEABLE:
            drawable = context.getResources().getDrawable(R.drawable.noticeable_details);
            break;
        case SUSPICIOUS:
            drawable = context.getResources().getDrawable(R.drawable.suspicious_details);
            break;
        case OBTRUSIVE:
            drawable = context.getResources().getDrawable(R.drawable.obtrusive_details);
            break;
        case MALICIOUS:
            drawable = context.getResources().getDrawable(R.drawable.bad_details);
            break;
        case FILE_TOO_BIG:
            drawable = context.getResources().getDrawable(R.drawable.error);
            break;
        default:
            drawable = null;
        }
        return drawable;
    }

    /**
     * Returns the hex MD5 digest of the file's contents, or null if reading fails; the IOException
     * is only logged, so callers must check for null.
     */
    public static String getMD5Hash(File file) {
        String hash = null;
        try {
            hash = MD5.asHex(MD5.getHash(file));
        } catch (IOException ie) {
            Log.e(LogConst.ERROR, ie.getMessage());
        }
        return hash;
    }

    /**
     * Keeps cache keys that are non-null and lack the FAKE_MD5_HASH_ prefix, sorts them with the
     * default-locale Collator, and joins them with single spaces; trim removes the trailing space.
     * Example: keys {"b1", "a2", "FAKE_MD5_HASH_x"} give "a2 b1", and an empty cache gives "".
     */
    public static String getAllNonFakeMD5Hashes(AppsCache appsCache) {
        StringBuilder sb = new StringBuilder();
        List<String> sortedMD5Hashes = new ArrayList<String>();
        for (String md5Hash : appsCache.getCache().keySet()) {
            if (md5Hash != null && !md5Hash.startsWith("FAKE_MD5_HASH_")) {
                sortedMD5Hashes.add(md5Hash);
            }
        }
        Collections.sort(sortedMD5Hashes, Collator.getInstance());
        for (String md5Hash : sortedMD5Hashes) {
            sb.append(md5Hash + " ");
        }

        return sb.toString().trim();
    }

    /**
     * Synchronized on the Utils class, so concurrent callers open choosers one at a time; the
     * recipient comes from the more_info_mail resource.
     */
    public static synchronized void sendEmail(Context context, String subject, String text) {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType(MAIL_TYPE);
        email.putExtra(Intent.EXTRA_EMAIL,
                new String[]{context.getResources().getString(R.string.more_info_mail)});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(
                    email, context.getResources().getString(R.string.mail_chooser_title)));
        } catch (ActivityNotFoundException activityNotFoundException) {
            Log.e(LogConst.ERROR, activityNotFoundException.getMessage());
        }
    }

    /**
     * Each action, including the default branch, returns the same combined Wi-Fi or mobile result,
     * so the action value does not change the outcome.
     */
    public static boolean isOnline(Context context, OnlineAction action) {
        switch (action) {
        case HASH_QUERY:
            if (isOnline(context)) {
                return true;
            } else {
                return false;
            }

        case SUBMIT:
            if (isOnline(context)) {
                return true;
            } else {
                return false;
            }

        case GOOGLE_SAFE_BROWSING:
            if (isOnline(context)) {
                return true;
            } else {
                return false;
            }
        case GENERAL:
            if (isOnline(context)) {
                return true;
            } else {
                return false;
            }
        default:
            if (isOnline(context)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Wi-Fi is checked first and mobile only if Wi-Fi is not connected; either one in state
     * CONNECTED counts as online.
     */
    private static boolean isOnline(Context context) {
        if (isOnlineOverWifi(context)) {
            return true;
        }
        if (isOnlineOverMobile(context)) {
            return true;
        }
        return false;
    }

    private static boolean isOnlineOverWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo returns null on devices without that network type, which is treated as
        // offline.
        if (networkInfo == null) {
            return false;
        }
        return NetworkInfo.State.CONNECTED.equals(networkInfo.getState());
    }

    private static boolean isOnlineOverMobile(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null) {
            return NetworkInfo.State.CONNECTED.equals(ni.getState());
        }
        return false;
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, not whether it is connected; isOnline covers
     * that.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static boolean enableWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns the system's answer to the enable request, which may be false if the request is
        // refused.
        return wifiManager.setWifiEnabled(true);
    }

    /**
     * The broadcast carries only the action, so receivers match on it with an intent filter and
     * read no extras.
     */
    public static void sendInvalidCredentialsBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.InvalidCredentials.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendNotOnlineBroadcast(Context context, String onlineOperation) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.NoConnection.ACTION);
        // The operation extra is added only when given, so receivers must handle a missing
        // KEY_ONLINE_OPERATION.
        if (onlineOperation != null) {
            intent.putExtra(AndrubisIntent.NoConnection.KEY_ONLINE_OPERATION, onlineOperation);
        }
        context.sendBroadcast(intent);
    }

    public static void sendWifiWarningBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.WifiWarning.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendConnectionAbortionBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.ConnectionAborted.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendExcessiveUsageBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.ExcessiveUsage.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendMaintenanceBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.AndrubisMaintenance.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendSubmissionErrorBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction(AndrubisIntent.SubmissionError.ACTION);
        context.sendBroadcast(intent);
    }

    public static void sendSubmitAllIntent(Context context) {
        // When offline, the service is not started; the no-connection broadcast is tagged
        // MASS_SUBMISSION so receivers can tell which operation failed.
        if (!isOnline(context, OnlineAction.SUBMIT)) {
            sendNotOnlineBroadcast(context, AndrubisIntent.NoConnection.MASS_SUBMISSION);
        } else {
            // An explicit intent built with the application context targets AndrubisService
            // directly, with the command passed as an extra.
            Intent intent = new Intent(context.getApplicationContext(), AndrubisService.class);
            intent.putExtra(AndrubisIntent.ServiceCommand.KEY_COMMAND, AndrubisIntent.ServiceCommand.COMMAND_SUBMIT_ALL);
            context.startService(intent);
        }
    }

    /**
     * Follows the same grouping as getDrawable for errors, but ANALYZING, CHECKING and RETRY each
     * get their own label, and all five verdict states share the "details" label; unknown states
     * give null.
     */
    public static String getText(Context context, SubmissionStat stat) {
        String text;
        switch (stat) {
        case ERROR:
            text = context.getResources().getString(R.string.error);
            break;
        case ERROR_ANDRUBIS_BACKEND:
            text = context.getResources().getString(R.string.error);
            break;
        case INCOMPATIBLE_API_LEVEL:
            text = context.getResources().getString(R.string.error);
            break;
        case SUBMIT:
            text = context.getResources().getString(R.string.submit);
            break;
        case ANALYZING:
            text = context.getResources().getString(R.string.analyzing);
            break;
        case CHECKING:
            text = context.getResources().getString(R.string.checking);
            break;
        case RETRY:
            text = context.getResources().getString(R.string.retry);
            break;
        case GOOD:
            text = context.getResources().getString(R.string.details);
            break;
        case NOTICEABLE:
            text = context.getResources().getString(R.string.details);
            break;
        case SUSPICIOUS:
            text = context.getResources().getString(R.string.details);
            break;
        case OBTRUSIVE:
            text = context.getResources().getString(R.string.details);
            break;
        case MALICIOUS:
            text = context.getResources().getString(R.string.details);
            break;
        case FILE_TOO_BIG:
            text = context.getResources().getString(R.string.error);
            break;
        default:
            text = null;
        }
        return text;
    }

    /**
     * Removes a leading GET or POST and then trims whitespace, e.g. "GET /scan " becomes "/scan"
     * and "POST  /up" becomes "/up"; a string with neither prefix is returned unchanged, and null
     * throws.
     */
    public static String getSanitaziedRequest(String request) {
        if (request.startsWith(METHOD_GET)) {
            request = request.substring(3, request.length()).trim();
        } else if (request.startsWith(METHOD_POST)) {
            request = request.substring(4, request.length()).trim();
        }
        return request;
    }

    // Rounds the duration to its largest non-zero unit, e.g. "~3 days"
    public static String getTopLevelTimeUnit(Context context, long l) {
        // l is in milliseconds; each part is taken modulo its unit, so d ranges 0 to 364 and a
        // duration of a full year or more counts only its remainder. Example: 90,000,000 ms gives
        // d=1, h=1, m=0, s=0.
        int s = (int) (l / 1000) % 60;
        int m = (int) ((l / (60 * 1000)) % 60);
        int h = (int) ((l / (60 * 60 * 1000)) % 24);
        int d = (int) ((l / (24 * 60 * 60 * 1000)) % 365);
        if (d > 0) {
            // More than 12 leftover hours rounds days up: 1 day 13 hours gives "~2 days", while 1
            // day 1 hour gives "~1 day".
            if (h > 12) {
                return "~" + (d + 1) + " " + context.getResources().getString(R.string.days);
            } else {
                if (d == 1) {
                    return "~" + d + " " + context.getResources().getString(R.string.day);
                } else {
                    return "~" + d + " " + context.getResources().getString(R.string.days);
                }
            }
        } else if (h > 0) {
            // More than 30 leftover minutes rounds hours up: 1 hour 45 minutes gives "~2 hours",
            // while 1 hour 20 minutes gives "~1 hour".
            if (m > 30) {
                return "~" + (h + 1) + " " + context.getResources().getString(R.string.hours);
            } else {
                if (h == 1) {
                    return "~" + h + " " + context.getResources().getString(R.string.hour);
                } else {
                    return "~" + h + " " + context.getResources().getString(R.string.hours);
                }
            }
        } else if (m > 0) {
            // The minute count is always m + 1, whatever the seconds: 5 minutes 10 seconds gives
            // "~6 minutes", and 1 minute gives "~2 minutes".
            return "~" + (m + 1) + " " + context.getResources().getString(R.string.minutes);
        } else if (s > 0) {
            return "~" + s + " " + context.getResources().getString(R.string.seconds);
        }
        // Reached when every part is zero, as for any duration under one second.
        return "";
    }

    /**
     * Falls back to the fully qualified class name when there is no message, e.g. a bare
     * NullPointerException gives "java.lang.NullPointerException".
     */
    public static String getExceptionMsg(Exception e) {
        String errorMsg = e.getMessage();
        if (errorMsg == null) {
            errorMsg = e.getClass().getName();
        }
        return errorMsg;
    }

    /**
     * Tags passed to isOnline(Context, OnlineAction) to name the operation that needs the network.
     */
    public enum OnlineAction {
        HASH_QUERY,
        SUBMIT,
        GOOGLE_SAFE_BROWSING,
        GENERAL
    }

}
