/*
 * Static helpers for an app-locking application: Android version and permission checks (usage
 * stats, draw-over-apps), starting and restarting the lock service, app-op watching, language
 * switching, notifications, ad sizing and file-based object storage. In the recovery-email path,
 * sendEmail or sendEmailFromOverlay checks the network, reads the recovery email and passcode from
 * AppPrefs and builds a URL with buildRecoveryEmailUrl. SendEmailTask then POSTs to that URL and
 * reports the result in a dialog or in the overlay. LoadAppsTask builds the list of launchable
 * apps, carries over lock marks from an older serialized selection on its first run, and stores
 * the list through AppDataManager before broadcasting. The static opListener is shared state:
 * startWatchingAppOps sets it, stopWatchingAppOps clears it, and opChangedListener checks it. The
 * install-referrer path runs checkInstallReferrer, then trackInstallReferrer and trackInstall,
 * then TrackInstallTask.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.UILApplication;
import com.dalsafen.applocker.service.NewLockService;
import com.dalsafen.applocker.ui.AppLockPatternOverLay;
import com.dalsafen.applocker.ui.HomeActivity;
import com.dalsafen.applocker.ui.PasscodeLockActivity;
import com.dalsafen.applocker.ui.PatternLockActivity;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import app.data.AppDataManager;
import app.data.AppEntry;
import app.data.AppInfo;
import app.data.LongCallback;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * Has only static members; the one mutable static field is opListener.
 */
public class AppUtils {
    /**
     * Non-null only while a watch registered by startWatchingAppOps is active. stopWatchingAppOps
     * unregisters it and sets it to null, and opChangedListener returns early on null, so a
     * callback that arrives after the stop does nothing.
     */
    public static AppOpsManager.OnOpChangedListener opListener;

    /**
     * Checks that Google Play services are available. Shows a toast if the
     * error is one the user can resolve.
     */
    public static boolean checkPlayServices(Context ctx) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(ctx);
        if (result != ConnectionResult.SUCCESS) {
            // Only user-resolvable errors get the toast; any other failure returns false without
            // telling the user, and no resolution dialog is shown in either case.
            if (googleAPI.isUserResolvableError(result)) {
                Toast.makeText(ctx,R.string.google_play_service_unavailable,Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    public static boolean isKitKat() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * Compares the fully qualified class name with every entry the ActivityManager reports;
     * Integer.MAX_VALUE asks for the whole list rather than a capped number.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Does nothing unless Constants.debugMode is set and, on Android M and later,
     * WRITE_EXTERNAL_STORAGE is granted. The permission check comes first, so without the grant
     * nothing is written even in debug mode.
     */
    public static void writeLog(String message){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (UILApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

        }
        if(Constants.debugMode) {
            try {
                String path = UILApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath()+ File.separator+"AppLock_log.txt";
                // The second argument opens the file in append mode, so earlier entries stay and
                // the file grows with each call.
                FileWriter filewriter = new FileWriter(path, true);
                BufferedWriter bufferedWriter = new BufferedWriter(filewriter);

                try {
                    // The message is prefixed with CRLF so each entry starts on its own line;
                    // close flushes the buffered text to the file.
                    bufferedWriter.write("\r\n"+message);
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

    /**
     * Same file append as writeLog, plus an echo to standard output. The echo also depends on the
     * permission check, so without the grant nothing is printed even in debug mode.
     */
    public static void writeLogAndPrint(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (UILApplication.getAppContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (Constants.debugMode) {
            System.out.println(message);
            try {
                String path = UILApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "AppLock_log.txt";
                FileWriter filewriter = new FileWriter(path, true);
                BufferedWriter bufferedWriter = new BufferedWriter(filewriter);
                try {
                    bufferedWriter.write("\r\n" + message);
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }


    /**
     * @return Returns true if runtime permission for android 6.0+ devices needs
     * to be validated. false in all other cases.
     */
    public static boolean needsOverlayPermission(Context context) {
        //  Only need to validate permissions for Android M (23)
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context);
    }


    /**
     * @return Returns true for Lollipop+ users without "Usage Stats"
     * permission. false in all other cases.
     */
    public static boolean needsUsageStatsPermission(Context context) {
        // Before Lollipop this is always false, so hasUsageStatsPermission is never consulted
        // there.
        return isLollipopOrLater() && !hasUsageStatsPermission(context);
    }
    /**
     * Scales a double in [0, 1) and truncates it, giving a value from 0 to 1234566; for example,
     * 0.5 gives 617283. The formula is the same as in getRandomNumber.
     */
    public static long randomLong() {
        return (long) (new Random().nextDouble() * 1234567);
    }

    /**
     * The parsed URI goes to whichever app handles ACTION_VIEW; if no app handles it,
     * startActivity throws ActivityNotFoundException.
     */
    public static final void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }
    /* *
     * @return Returns true if PACKAGE_USAGE_STATS permission is granted. false
     * in all other cases.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns the op mode for this app's uid and package instead of throwing
        // for unknown ops.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // yield false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }


    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Read given inputstream fully
     *
     * @param inputStream
     * @return
     */
    public static String readStream(InputStream inputStream) {
        // Lines are joined with no separator, so "a\nb" becomes "ab". If an IOException occurs
        // partway, the text read so far is returned, and an empty stream gives "".
        StringBuffer outContent = new StringBuffer();
        BufferedReader reader = null;
        try {
            String line;

            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                outContent.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the reader also closes the wrapped input stream, so callers must not
                    // reuse it.
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outContent.toString();
    }

    /**
     * Checks the network first so no request or progress dialog starts without a connection. The
     * passcode is sent only in passcode mode; otherwise it stays empty and SendEmailTask uploads
     * the stored pattern image as the request body.
     */
    public static void sendEmail(Context context) {
        if (!isNetworkAvailable(context)) {
            showAlert(context, context.getResources().getString(R.string.internet_error));
            return;
        }

        String email = AppPrefs.getRecoveryEmail();
        String passcode = "";
        if (AppPrefs.isUsePasscode()) {
            passcode = AppPrefs.getStoredPasscode();
        }

        // AppPrefs.getRecoveryEmail must not return null here, because buildRecoveryEmailUrl calls
        // equals on it.
        String url = AppUtils.buildRecoveryEmailUrl(context, email, passcode);

        // A null URL means no recovery email is set, so the user sees the send_email prompt
        // instead of a request.
        if (url == null) {
            showAlert(context, context.getResources().getString(R.string.send_email));
        } else {
            new SendEmailTask(context, email, null).execute(url);
        }

    }

    /**
     * Same flow as sendEmail, but the messages go to the overlay. The overlay is also passed to
     * SendEmailTask so the final result appears there and not in an AlertDialog.
     */
    public static void sendEmailFromOverlay(Context context, AppLockPatternOverLay overlay) {
        String email = AppPrefs.getRecoveryEmail();

        if (!isNetworkAvailable(context)) {
            overlay.showMessageDialog(context, context.getResources().getString(R.string.internet_error));
            return;
        }

        String passcode = "";
        if (AppPrefs.isUsePasscode()) {
            passcode = AppPrefs.getStoredPasscode();
        }

        String url = AppUtils.buildRecoveryEmailUrl(context, email, passcode);
        if (url == null) {
            overlay.showMessageDialog(context, context.getResources().getString(R.string.send_email));
        } else {
            new SendEmailTask(context, email, overlay).execute(url);
        }
    }

    /**
     * Counts a network that is still connecting as available, so this can return true before
     * traffic can actually flow.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard using the window token of the focused view, with no flags.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // a fresh view supplies a window token when nothing has focus
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Maps a stored index 0–9 to a two-letter language code; any other value, including negative
     * ones, falls back to "en". For example, 3 gives "de" and 12 gives "en". The index is the one
     * applySavedLanguage reads from preferences.
     */
    public static String getLanguageCode(int code) {
        String lang="en";
        switch (code) {

            case 0:
                lang = "en";
                break;
            case 1:
                lang = "ar";
                break;

            case 2:
                lang = "pt";
                break;

            case 3:
                lang = "de";
                break;

            case 4:
                lang = "ru";
                break;

            case 5:
                lang = "zh";
                break;

            case 6:lang = "fr";
                break;
            case 7:
                lang = "es";
                break;

            case 8:
                lang = "el";
                break;
            case 9:
                lang = "hi";
                break;
        }

        return lang;
    }

    public static void shareApp(Context context) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        // The share text is the localized sharing_content string followed by a store link built
        // from this app's own package name.
        String shareBody = context.getString(R.string.sharing_content) + " http://play.google.com/store/apps/details?id=" + context.getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // Wrapping the intent in a chooser makes the user pick the target each time instead of
        // using a saved default.
        context.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Uses a Material light alert theme on Lollipop and later and the default dialog theme before
     * that. No overlay window type is set, so the context must be one that can host a dialog
     * window.
     */
    public static void showAlert(Context context, String message) {
        AlertDialog.Builder alert = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(context);
        }
        alert.setMessage(message);
        // Not cancelable, so back or an outside tap does not close it; only the Ok button does.
        alert.setCancelable(false);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    public static void showToast(Context context, String msg){
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static String buildRecoveryEmailUrl(Context context, String email, String code) {
        if (!email.equals("")) {
            return Constants.SENDY_URL + Uri.encode(email) + "&passowrd=" + code;
        }
        return null;
    }

    /**
     * Starts the service only if it is not already running. On Android O and later it uses
     * startForegroundService, which requires the service to call startForeground soon after it
     * starts. Any exception, such as a background-start refusal, is printed and swallowed.
     */
    public static void startLockService(Context context){
        try {
            if (!AppUtils.isServiceRunning(context, NewLockService.class)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, new Intent(context, NewLockService.class));
                } else {
                    context.startService(new Intent(context, NewLockService.class));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Its only effect is startLockService, with the activity used as the Context.
     */
    public static void initOnLaunch(Activity activity) {
        startLockService(activity);
    }

    /**
     * Only records the flag in AppPrefs.
     */
    public static void markPermissionClick(Activity activity) {
        AppPrefs.setPermissionGranted(true);
    }

    /**
     * Stores the current wall-clock time in epoch milliseconds.
     */
    public static void recordLaunch(Activity activity) {
        AppPrefs.setCurrentMilli(System.currentTimeMillis());
    }

    @SuppressLint("NewApi")
    public static void startWatchingAppOps(Context context,boolean watchUsageStats) {
        try {
            // The static field is assigned before registering, so opChangedListener's null check
            // passes for callbacks on this watch.
            AppUtils.opListener = AppUtils.opChangedListener;
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Watches a single op for this package: usage stats when the flag is true,
            // draw-over-apps otherwise. A failure here, for example on an older API, is printed
            // and swallowed.
            appOps.startWatchingMode(watchUsageStats ? AppOpsManager.OPSTR_GET_USAGE_STATS : AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, context.getPackageName(), AppUtils.opListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the service is not running; use startLockService to start it. When it is
     * running, it is stopped and then started again with startService.
     */
    public static void restartLockService(Context ctx){
        try {
            if (isServiceRunning(ctx, NewLockService.class)) {
                ctx.stopService(new Intent(ctx, NewLockService.class));
                ctx.startService(new Intent(ctx, NewLockService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Constants.debugMode) {
                e.printStackTrace();
                Log.e("TAG", "stopService() Exception : " + e.getMessage());
            }
        }
    }
    @SuppressLint("NewApi")
    public static void stopWatchingAppOps(Context context) {
        try {
            // The early return makes repeated calls harmless.
            if (AppUtils.opListener == null) {
                return;
            }
            AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);

            appOps.stopWatchingMode(AppUtils.opListener);
            // Cleared after unregistering, so a callback already queued sees null and returns
            // early.
            AppUtils.opListener = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static final AppOpsManager.OnOpChangedListener opChangedListener = new AppOpsManager.OnOpChangedListener() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onOpChanged(String op, String packageName) {
            if (AppUtils.getOpListener() == null) {
                return;
            }
            if (packageName == null || UILApplication.getAppContext().getPackageName().equals(packageName)) {
                AppUtils.writeLog("staring activity from listner "+op);
                if (AppOpsManager.OPSTR_GET_USAGE_STATS.equals(op) || AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op) ) {
                    Intent intent = new Intent(UILApplication.getAppContext(), HomeActivity.class);
                    // NEW_TASK is needed because the application context is not an Activity.
                    // REORDER_TO_FRONT brings an existing HomeActivity to the front instead of
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    UILApplication.getAppContext().startActivity(intent);
                    AppUtils.stopWatchingAppOps(UILApplication.getAppContext());
                }
            }
        }
    };

    /**
     * Writes obj with Java serialization to a private internal file named by key; MODE_PRIVATE
     * replaces any earlier contents. obj must be Serializable, otherwise the
     * NotSerializableException is caught as an IOException and the method returns without
     * broadcasting.
     */
    public static void saveObject(Context context, final String key, final Object obj) {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream os;

            os = new ObjectOutputStream(fos);
            os.writeObject(obj);

            os.close();


        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Only a successful save under "AllAppsKey" sends the local MODIFY_APPS broadcast;
            // other keys save silently.
            if(key.equals("AllAppsKey")) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The argument order is key then context, the reverse of saveObject. It returns null when the
     * file is missing (FileNotFoundException is an IOException), unreadable, or holds a class that
     * cannot be found. Both streams are closed by try-with-resources, and the caller does the
     * cast.
     */
    public static Object loadObject(String key,Context context) {
        Object obj = null;
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            obj = is.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }
    public static void debugLog(String message){
        // Prints to standard output only in debug mode and ignores any failure.
        if(Constants.debugMode) {
            try {
                System.out.println(message);
            }catch (Exception e){}
        }
    }


    /**
     * Returns the current epoch time in milliseconds plus the given seconds, and negative values
     * give a time in the past. For example, 30 at a current time T gives T + 30000. The Timestamp
     * and Calendar only carry the same milliseconds through.
     */
    public static long getTimeAfterSeconds(int seconds){

        java.sql.Timestamp stamps = new java.sql.Timestamp(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stamps.getTime());
        calendar.add(Calendar.SECOND, seconds);
        return calendar.getTime().getTime();
    }




    /**
     * Shows a progress dialog before the request, POSTs in the background, then dismisses the
     * dialog and reports the outcome on the UI thread. It holds the Context for the whole life of
     * the task.
     */
    public static class SendEmailTask extends AsyncTask<String, String, String> {

        public Context context;
        public ProgressDialog progressDialog;
        public String email;
        public AppLockPatternOverLay overlay = null;

        public SendEmailTask(Context context, String email, AppLockPatternOverLay overlay) {
            super();
            this.context = context;
            this.email = email;
            this.overlay = overlay;

            progressDialog = new ProgressDialog(context,R.style.StyledDialog);
            // The two lock activities can host a normal dialog. Any other context gets an overlay
            // window type so the dialog can appear over other apps, which needs the draw-over-apps
            // permission.
            if((context instanceof PatternLockActivity) || (context instanceof PasscodeLockActivity)){

            }else {
                progressDialog.getWindow().setType(getOverlayWindowType());
            }
            // A transparent window background lets the StyledDialog style set the visible look.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.setCancelable(false);
        }

        /**
         * params[0] is the URL from buildRecoveryEmailUrl. Any exception is printed, and whatever
         * was read so far is returned, possibly an empty string, which onPostExecute treats as
         * failure.
         */
        @Override
        public String doInBackground(String... params) {
            String response = "";
            HttpURLConnection conn = null;
            StringBuilder stringBuilder = new StringBuilder();

            try {
                URL url = new URL(params[0]);
                Log.w("url", "isPasscode " + AppPrefs.isUsePasscode());
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // In passcode mode the body is empty because the passcode is already in the URL;
                // otherwise the stored image string is written as UTF-8.
                if (!AppPrefs.isUsePasscode()) {
                    OutputStream os = conn.getOutputStream();
                    String encoded = AppPrefs.getImage();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(encoded);

                    writer.flush();
                    writer.close();
                    os.close();
                }

                // getInputStream throws for HTTP error statuses, so an error response also ends up
                // as an empty or partial result.
                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                int data = isr.read();
                // Reads one character at a time, echoing each to standard output while building
                // the response.
                while (data != -1) {

                    char current = (char) data;
                    data = isr.read();
                    System.out.print(current);
                    stringBuilder.append(current);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            response = stringBuilder.toString();
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            try {
                String msg;
                if (result.contains("success")) {
                    msg = context.getResources().getString(R.string.email_txt_sucess) + " " + this.email;
                } else {
                    msg = context.getResources().getString(R.string.went_univer);
                }
                // The overlay, when set, shows the message; otherwise an AlertDialog is used.
                if (this.overlay != null) {
                    overlay.showMessageDialog(context, msg);
                } else {
                    showAlert(context, msg);
                }
            } catch (Exception e) {
                // The exception path always uses showAlert, even when an overlay was supplied.
                showAlert(context, context.getResources().getString(R.string.went_univer));
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

    }

    /**
     * From Android O, apps can only use TYPE_APPLICATION_OVERLAY for windows over other apps;
     * earlier versions use TYPE_PHONE.
     */
    public static int getOverlayWindowType() {
        int windowType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        return windowType;
    }
    /**
     * An installed package is detected only by getPackageInfo returning without
     * NameNotFoundException.
     */
    public static boolean isPackageInstalled(Context context,String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on a background thread and needs a live Activity for its PackageManager, its strings
     * and the final broadcast.
     */
    public static class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        public PackageManager packageManager = null;
        public Activity activity = null;

        public LoadAppsTask(Activity activity) {
            this.activity = activity;
            this.packageManager = activity.getPackageManager();
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        public Void doInBackground(Void... params) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // An app can have several launcher activities, so packageNames removes duplicate
            // packages, and this app's own package is skipped.
            List<ResolveInfo> list = packageManager.queryIntentActivities(mainIntent, 0);
            List<AppEntry> selectedApps = null;
            try {
                // The older lock selection, if any, is stored in the "SelectedApp" file. The
                // Throwable catch also covers a failed cast or load, leaving selectedApps null.
                selectedApps = (List<AppEntry>) loadObject("SelectedApp", activity);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // After the first run sets the flag, the old selection is ignored, so it is carried
            // over only once.
            if (AppPrefs.isSerializedUsed()) {
                selectedApps = null;
            }

            List<AppInfo> applicationList = new ArrayList<>();
            List<String> packageNames = new ArrayList<>();
            for (ResolveInfo resolveInfo : list) {// resolveInfo.activityInfo.packageName
                if (!packageNames.contains(resolveInfo.activityInfo.packageName) && !activity.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                    ApplicationInfo info = null;
                    try {
                        info = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        // The package went away while the list was being built.
                        e.printStackTrace();
                        continue;
                    }
                    AppInfo appInfo = new AppInfo();
                    appInfo.setAppName(info.loadLabel(packageManager) + "");
                    appInfo.setDescription(((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? "System Application" : "Third Party Application");
                    appInfo.setPackageName(info.packageName);
                    appInfo.setLocked(false);
                    // Matching uses AppEntry.equals on an entry built with this package and locked
                    // set to true.
                    AppEntry appEntry = new AppEntry();
                    appEntry.setPackageName(appInfo.getPackageName());
                    appEntry.setLocked(true);
                    if (selectedApps != null && selectedApps.size() > 0 && selectedApps.contains(appEntry)) {
                        appInfo.setLocked(true);
                    }

                    packageNames.add(appInfo.getPackageName());

                    // The two listed packages are put in the SECURITY category with a description
                    // formatted with the app's label.
                    if (appInfo.getPackageName().equals("com.android.settings") || appInfo.getPackageName().equals("com.android.vending")) {
                        appInfo.setDescription(activity.getString(R.string.security_apps_des, appInfo.getAppName()));
                        appInfo.setCategory(SettingsSection.SECURITY);

                        // The first package is locked automatically only once (isFirstLocked), and
                        // only on the carry-over run when the old selection was non-empty.
                        if (appInfo.getPackageName().equals("com.android.settings") && !AppPrefs.isSerializedUsed() && !AppPrefs.isFirstLocked() && selectedApps != null && selectedApps.size() > 0) {
                            appInfo.setLocked(true);
                            AppPrefs.setFirstLocked(true);
                        }
                    }

                    applicationList.add(appInfo);
                }
            }
            // Set after the loop whatever happens to the insert, so later runs never read
            // "SelectedApp" again.
            AppPrefs.setSerializedUsed(true);
            try {
                final AppDataManager appDataManager = new AppDataManager(UILApplication.getAppContext());
                // The count passed to the callback is ignored.
                appDataManager.insertApps(applicationList, new LongCallback() {
                    @Override
                    public void onResult(long count) {

                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            LocalBroadcastManager.getInstance(UILApplication.getAppContext()).sendBroadcast(new Intent("com.dalsafen.applocker.action.MODIFY_APPS"));
            activity.sendBroadcast(new Intent("GETINSTALLEDAPPS"));
        }
    }

    /**
     * lang must be non-null, and an empty string leaves the locale unchanged. On API 17 and later
     * it changes the current Configuration of the given context's Resources in place and does not
     * touch Locale.getDefault. Older versions set the default locale and apply a new
     * Configuration.
     */
    public static void changeLanguage(String lang, Context context) {
        Log.e("TAG", "changeLang lang : " + lang);
        if (lang.equalsIgnoreCase(""))
            return;
        Locale myLocale = new Locale(lang);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            debugLog("lngg change = " + lang);
            DisplayMetrics dm;
            Configuration conf;
            Resources appResources = context.getResources();
            dm = appResources.getDisplayMetrics();
            conf = appResources.getConfiguration();
            conf.setLocale(new Locale(lang));
            appResources.updateConfiguration(conf, dm);
        } else {
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }


    public static void applySavedLanguage(Context context) {

        Log.e("changeMulLang", "Inside changeMulLang " + context.toString());

        SharedPreferences preferences = getLanguagePrefs(context);
        // The key and the preference file share the name "multilangcode". With nothing saved the
        // default 0 maps to "en", so English is applied.
        int code = preferences.getInt("multilangcode", 0);
        /** change locale settings in the app. **/

        Log.e("changeMulLang","Inside changeMulLang: "+getLanguageCode(code));

        String lang = getLanguageCode(code);

        debugLog("lngg = " + lang);

        changeLanguage(lang, context);

    }

    /**
     * Returns the private preference file where the language index is stored.
     */
    public static SharedPreferences getLanguagePrefs(Context context) {
        return context.getSharedPreferences("multilangcode", Context.MODE_PRIVATE);
    }


    public static void cancelNotification(Context ctx) {
        // Cancels only a notification posted with no tag and with id android.R.attr.id.
        int notifyId = android.R.attr.id;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx.getApplicationContext());
        notificationManager.cancel(notifyId);
    }

    /**
     * Does nothing if the activity is gone or finishing. When the fragment is not resumed,
     * dismissAllowingStateLoss avoids the IllegalStateException that dismiss can throw after state
     * is saved.
     */
    public static void dismissFragment(DialogFragment lastFragment) {
        if (lastFragment.getActivity() != null && !lastFragment.getActivity().isFinishing()) {
            if (lastFragment.isResumed()) {
                lastFragment.dismiss();
            } else {
                lastFragment.dismissAllowingStateLoss();
            }
        }
    }


    /**
     * On Android O and later it first creates the channel; calling this again with the same id
     * does not add a second channel. It builds a notification that opens HomeActivity when tapped
     * and returns it without posting it.
     */
    public static Notification buildNotification(Context context) {
        String NAME = "Channel Title";
        String ID = "my_channel_01";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription("Channel description");
            notificationManager.createNotificationChannel(mChannel);

        }
        Intent notificationIntent = new Intent(context, HomeActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT means each call reuses one PendingIntent and
        // replaces its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, ID);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(context.getString(R.string.app_notification_privacy));
        mBuilder.setContentText("");
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();

    }

    /**
     * The connection is asynchronous. On OK the client goes to trackInstallReferrer, which ends
     * the connection; on any other status it is ended here. A disconnect is ignored and is not
     * retried.
     */
    public static void checkInstallReferrer(Context context) {
        try {
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(
                    new InstallReferrerStateListener() {
                        @Override
                        public void onInstallReferrerSetupFinished(int statusCode) {
                            if (statusCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                AppUtils.trackInstallReferrer(context, referrerClient);
                            } else {
                                referrerClient.endConnection();
                            }

                        }

                        @Override
                        public void onInstallReferrerServiceDisconnected() {

                        }


                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackInstallReferrer(Context context, InstallReferrerClient installReferrer) {
        trackInstall(context, installReferrer);
    }


    /**
     * A null client is ignored. The connection is ended in finally whether or not tracking starts,
     * and the task gets only the referrer string, so it does not need the connection. Empty or
     * null referrers start no request.
     */
    public static void trackInstall(Context context, InstallReferrerClient installReferrer) {
        if (installReferrer == null) {
            return;
        }
        try {
            String referrerUrl = installReferrer.getInstallReferrer().getInstallReferrer();
            if (referrerUrl != null && !TextUtils.isEmpty(referrerUrl)) {
                new TrackInstallTask(context).execute(referrerUrl);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            installReferrer.endConnection();
        }
    }

    /**
     * Fetches the advertising ID and sends one GET with device details to the tracking URL.
     * AdvertisingIdClient must not be called on the main thread, which is why this runs in
     * doInBackground.
     */
    public static class TrackInstallTask extends AsyncTask<String, Void, Void> {
        public Context context;

        public TrackInstallTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(String... referrer) {

            AdvertisingIdClient.Info adInfo = null;
            try {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HttpURLConnection urlConnection = null;
                URL url = null;
                try {
                    // If the advertising ID fetch failed, adInfo is null, and the
                    // NullPointerException here is caught below, so no request is sent.
                    String gaid = adInfo.getId();
                    // The referrer text is inserted as-is into the query, and only spaces are
                    // escaped afterwards.
                    String myUrl = Constants.TRACK_INSTALL_URL + "productId=58&" + referrer[0] + "&device_name=" + android.os.Build.MODEL + "&os_version=" + android.os.Build.VERSION.RELEASE + "&random_number=" + getRandomNumber() + "&ad_id=" + gaid + "&device_type=" + Build.MANUFACTURER;
                    myUrl = myUrl.replaceAll(" ", "%20");
                    url = new URL(myUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed, so only a direct 200 response has its body read
                    // and logged.
                    urlConnection.setInstanceFollowRedirects(false);
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String urlstring = readStream(urlConnection.getInputStream());
                        Log.e("response", urlstring);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // Set in finally, so it is recorded whether the request succeeded, failed or
                    // was never sent.
                    AppPrefs.setInstallReferrer(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Usage-stats access is checked first, so overlay permission is reported only after usage
     * stats are granted. NONE is returned when both are satisfied.
     */
    public static PermissionType getRequiredPermission(Context context) {

        if (needsUsageStatsPermission(context)) {
            return PermissionType.USAGE_PERMISSION;
        } else if (needsOverlayPermission(context)) {
            return PermissionType.OVERLAY_PERMISSION;
        }
        return PermissionType.NONE;
    }

    /**
     * Converts the display width from pixels to dp and truncates it; for example, 1080 px at
     * density 2.75 gives 392 dp. The SDK then returns an anchored adaptive banner size for the
     * current orientation.
     */
    public static AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Same width calculation as getAdSize, for callers that have a WindowManager and a Context but
     * no Activity.
     */
    public static AdSize getAdSizeFromManager(WindowManager windowManager, Context context) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }
    /**
     * Generate Random Number
     *
     * @return
     */
    public static long getRandomNumber() {
        // Gives a value from 0 to 1234566, used as random_number in the install-tracking URL.
        return (long) (new Random().nextDouble() * 1234567);
    }
    public static AppOpsManager.OnOpChangedListener getOpListener() {
        return opListener;
    }
    /**
     * Read given inputstream fully
     *
     * @param inputStream
     * @return
     */
    public static String readStreamFully(InputStream inputStream) {
        StringBuffer outContent = new StringBuffer();
        BufferedReader reader = null;
        try {
            String line;

            reader = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = reader.readLine()) != null) {
                outContent.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return outContent.toString();
    }


    /**
     * Validate email address
     *
     * @param email
     * @return
     */
    public static final boolean isValidEmail(String email) {

        try {
            // A leading dot is rejected before the pattern check; a null email throws here and the
            // catch returns false.
            if (email.startsWith(".")) {
                return false;
            }
            boolean isValid = false;
            String expression = "^(?!.*\\.{2})(?!.*\\.@)[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

            CharSequence inputStr = email;

            // Compiled on every call; CASE_INSENSITIVE lets the [A-Z] top-level part match
            // lowercase letters.
            Pattern pattern = Pattern.compile(expression,
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inputStr);
            if (matcher.matches()) {
                isValid = true;
            }

            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
