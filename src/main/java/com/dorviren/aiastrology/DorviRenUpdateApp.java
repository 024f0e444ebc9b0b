/*
 * Checks a remote release feed and a notice endpoint, posts notices as system notifications, and
 * guides the user through downloading, verifying and installing a newer APK of this same package
 * signed by the same certificate. A lifecycle-callback instance tracks the resumed activity. While
 * the app is in the foreground, it reads notices and the feed on one background thread at most
 * once every five minutes, then offers the update on the UI thread. Downloads go through
 * DownloadManager. The download id, version code and release JSON are kept in SharedPreferences,
 * so a later resume can verify the finished file and prompt install. A periodic JobService repeats
 * the notice and version checks in the background and only notifies.
 */
package com.dorviren.aiastrology;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the Application subclass and as a lifecycle-callback object. install registers a
 * separate new instance, so the instance fields below belong to that registered callback, not to
 * the Application object.
 */
public final class DorviRenUpdateApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String APP_ID = "ai-astrology";
    private static final String FEED = "https://releases.example/AI-Recap-GitHub/apps/latest.json";
    private static final String NOTICES = "https://notices.example/functions/v1/future-code-updates";
    private static final String PREFERENCES = "fc_update_v2";
    private static final String CHANNEL = "fc_owner_updates";
    private static final int JOB_ID = 1032194;
    /**
     * Five minutes. A resume starts a new feed check only when more than this has passed since the
     * last one. The elapsed-realtime clock is used, so wall-clock changes don't matter.
     */
    private static final long MIN_FOREGROUND_CHECK_MS = 5 * 60 * 1000L;

    /**
     * One worker thread runs both feed checks and archive verification, so they never run at the
     * same time for this instance.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Activity currentActivity;
    /**
     * Set before the background check is queued and cleared only in its UI-thread callback, which
     * keeps checks from overlapping.
     */
    private volatile boolean checking;
    /**
     * Zero means no check has run yet, so the first resume always checks.
     */
    private long lastCheck;
    /**
     * Version code last offered, so one release is prompted at most once for the life of this
     * callback object.
     */
    private int lastPromptCode;
    private boolean receiverRegistered;

    @Override
    public void onCreate() {
        super.onCreate();
        install(this);
    }

    /**
     * Static so any Application can call it. Scheduling a job with the same id replaces the
     * existing one rather than adding a second.
     */
    public static void install(Application application) {
        application.registerActivityLifecycleCallbacks(new DorviRenUpdateApp());
        channel(application);
        schedule(application);
    }

    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        askNotifications(activity);
        resumeDownload(activity);
        long now = SystemClock.elapsedRealtime();
        // Example: with lastCheck 100000 and now 350000, the gap is 250000 ms, which is under
        // 300000, so no check runs. At now 400001 the gap exceeds the limit and a check runs.
        if (!checking && (lastCheck == 0L || now - lastCheck > MIN_FOREGROUND_CHECK_MS)) {
            lastCheck = now;
            check(activity);
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        // Clears only when the paused activity is the tracked one, so an activity that has already
        // replaced it stays tracked.
        if (currentActivity == activity) currentActivity = null;
    }
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Creating a channel that already exists leaves it unchanged, so this is called both at
     * install and before every notification.
     */
    private static void channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Future Code အသိပေးချက်များ", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * On API 33+ the runtime request is made at most once ever. The flag is saved before asking,
     * so a denied or dismissed prompt is never repeated.
     */
    private static void askNotifications(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !prefs(activity).getBoolean("requested_notice_permission", false)) {
            prefs(activity).edit().putBoolean("requested_notice_permission", true).apply();
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4046);
        }
    }

    /**
     * Below API 33 posting needs no runtime grant, so this is always true there.
     */
    private static boolean canNotify(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The notification opens the app's launch activity, and it is silently skipped when there is
     * none. The notification id doubles as the PendingIntent request code, so each id gets its own
     * intent, and FLAG_UPDATE_CURRENT refreshes its extras when the notification is posted again.
     */
    private static void notify(Context context, int id, String title, String message) {
        if (!canNotify(context)) return;
        channel(context);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) return;
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title).setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(pending).setAutoCancel(true);
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    /**
     * Needs API 26; on older devices only foreground checks happen. The job runs every six hours
     * on any network and is not persisted across reboots, so it exists only after install has run
     * in a later process.
     */
    private static void schedule(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName component = new ComponentName(context, PollJob.class);
        JobInfo job = new JobInfo.Builder(JOB_ID, component).setPersisted(false)
                .setPeriodic(6 * 60 * 60 * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
        if (scheduler != null) scheduler.schedule(job);
    }

    /**
     * The background step catches every exception, so the UI callback still runs and clears
     * checking.
     */
    private void check(final Activity activity) {
        checking = true;
        executor.execute(() -> {
            JSONObject release = null;
            try {
                Context app = activity.getApplicationContext();
                checkNotices(app);
                release = readLatest(app);
            } catch (Exception ignored) {}
            final JSONObject result = release;
            // Offers the update only if this same activity is still the resumed one, is not
            // finishing, and a newer release was found.
            activity.runOnUiThread(() -> {
                checking = false;
                if (currentActivity == activity && !activity.isFinishing() && result != null)
                    offerUpdate(activity, result);
            });
        });
    }

    /**
     * Copies the body in 4 KB chunks and aborts as soon as the total would pass limit. For
     * example, with limit 100000, a total of 99000 bytes followed by a 4096-byte chunk throws
     * before that chunk is written.
     */
    private static byte[] read(HttpURLConnection connection, int limit) throws Exception {
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) throw new IOException("Large payload");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Redirects are not followed, so a 3xx reply fails just like any other non-200 status. The
     * body is decoded as UTF-8 and must be a single JSON object.
     */
    private static JSONObject jsonUrl(String address, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(9500);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            return new JSONObject(new String(read(connection, limit), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    // Returns the feed entry only if it is newer and signed with the same certificate as this app.
    private static JSONObject readLatest(Context context) {
        // Only the first entry matching both APP_ID and this package name decides the result;
        // later entries are never examined.
        try {
            JSONArray feed = jsonUrl(FEED, 100000).getJSONArray("apps");
            for (int i = 0; i < feed.length(); i++) {
                JSONObject item = feed.getJSONObject(i);
                if (!APP_ID.equals(item.optString("id")) || !context.getPackageName().equals(item.optString("packageName"))) continue;
                // A version not newer than the installed one ends the search with null.
                if (item.optInt("versionCode", 0) <= currentVersion(context)) return null;
                String expected = item.optString("certificateSha256", "");
                // The certificate must be 64 hex digits and must equal, ignoring case, the SHA-256
                // of this app's single signer. If currentCert throws, the exception is caught
                // below and the result is also null.
                if (!expected.matches("[a-fA-F0-9]{64}") || !expected.equalsIgnoreCase(currentCert(context))) return null;
                // The APK hash is only format-checked here; verifyArchive later compares it
                // against the downloaded file.
                return item.optString("sha256", "").matches("[a-fA-F0-9]{64}") ? item : null;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Fetches notices newer than the stored cursor, posts each one, and moves the cursor to the
     * largest id seen.
     */
    private static void checkNotices(Context context) {
        try {
            long cursor = prefs(context).getLong("notice_cursor", 0L);
            JSONObject response = jsonUrl(NOTICES + "?app=" + APP_ID + "&since=" + cursor, 100000);
            JSONArray notices = response.getJSONArray("notices");
            long next = cursor;
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.getJSONObject(i);
                // Example: id 123456 maps to 240000 + 23456 = 263456. Ids that differ by a
                // multiple of 100000 share a notification slot, and a newer notice replaces an
                // older one in that slot.
                long id = notice.getLong("id");
                next = Math.max(next, id);
                // Notice ids are mapped into their own notification id range.
                notify(context, (int) (240000 + id % 100000), notice.getString("title"), notice.getString("message"));
            }
            // The cursor is saved only when posting is allowed, so notices fetched without
            // permission are fetched again later. An exception partway through the loop also
            // leaves the cursor unchanged, so notices already posted in that run come back next
            // time.
            if (canNotify(context) && next > cursor)
                prefs(context).edit().putLong("notice_cursor", next).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Background path that only notifies. notified_release holds the highest version already
     * announced, so each release produces one notification.
     */
    private static void checkBackgroundVersion(Context context) {
        JSONObject release = readLatest(context);
        if (release == null) return;
        int code = release.optInt("versionCode", 0);
        if (code > prefs(context).getInt("notified_release", 0)) {
            notify(context, 330000, "Future Code Update", release.optString("versionName", "")
                    + " အသစ်ရပါပြီ။ App ဖွင့်ပြီး Update ရယူပါ။");
            // Recording only when posting was allowed means a release is announced again once the
            // permission is granted.
            if (canNotify(context)) prefs(context).edit().putInt("notified_release", code).apply();
        }
    }

    /**
     * If the release is already downloaded, the dialog is skipped and the download status is
     * rechecked instead. Otherwise the code is remembered before prompting or downloading, so that
     * code is not offered again.
     */
    private void offerUpdate(final Activity activity, final JSONObject release) {
        int code = release.optInt("versionCode", 0);
        if (code == lastPromptCode) return;
        if (prefs(activity).getInt("downloaded_version", 0) == code) {
            resumeDownload(activity); return;
        }
        lastPromptCode = code;
        // Once the user has opted in, later releases download without asking.
        if (prefs(activity).getBoolean("auto_download_opt_in", false)) {
            download(activity, release); return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Future Code " + release.optString("versionName") + " Update")
                .setMessage("APK Version အသစ်ရပါပြီ။ Download ပြီး Android မှာ Install အတည်ပြုရပါမယ်။ နောင် Update တွေ Auto Download လုပ်ဖို့ ခွင့်ပြုနိုင်ပါတယ်။")
                .setPositiveButton("Auto Download ဖွင့်မယ်", (dialog, which) -> {
                    prefs(activity).edit().putBoolean("auto_download_opt_in", true).apply();
                    download(activity, release);
                })
                .setNeutralButton("ယခု Download", (dialog, which) -> download(activity, release))
                .setNegativeButton("နောက်မှ", null)
                .show();
    }

    /**
     * On API 28+ the long version code is cast to int, dropping its high 32 bits, and then
     * compared with the feed's int versionCode.
     */
    private static int currentVersion(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Masks each byte to 0..255 and writes it as two lowercase hex digits. For example, byte -1
     * becomes ff, and the output is twice as long as the input.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte item : bytes) output.append(String.format(Locale.US, "%02x", item & 255));
        return output.toString();
    }

    /**
     * SHA-256 fingerprint of the running app's signer. It throws unless there is exactly one
     * signer, and callers treat that as a rejected release.
     */
    private static String currentCert(Context context) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null
                ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signers == null || signers.length != 1) throw new IOException("Signer not singular");
        return hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray()));
    }

    // Accepts only plain https APK links on the known publisher hosts and paths.
    private static String fileUrl(JSONObject release) throws Exception {
        String value = release.getString("file");
        // A relative file name is resolved against the feed's release directory.
        if (!value.startsWith("https://")) value = "https://releases.example/AI-Recap-GitHub/apps/" + value;
        URI uri = new URI(value);
        // An explicit port, user info or fragment is rejected even on an allowed host.
        if (!"https".equals(uri.getScheme()) || uri.getPort() != -1 || uri.getUserInfo() != null || uri.getFragment() != null) return null;
        String host = uri.getHost();
        String path = uri.getPath();
        boolean trusted = ("releases.example".equals(host) && path.startsWith("/AI-Recap-GitHub/apps/"))
                || ("cdn.example".equals(host) && path.startsWith("/_cdn/static/"))
                || ("mirror.example".equals(host) && path.startsWith("/updates/"));
        // The path must also end in .apk, ignoring case. Otherwise null is returned, which
        // download reports as a failure.
        return trusted && path.toLowerCase(Locale.US).endsWith(".apk") ? value : null;
    }

    /**
     * The file name includes the version code, so each release gets its own file in the
     * app-specific external Downloads directory. Returns null when external storage is
     * unavailable.
     */
    private static File updateFile(Context context, int code) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return directory == null ? null : new File(directory, "future-code-ai-astrology-v" + code + ".apk");
    }

    /**
     * Cancels any earlier download and deletes an existing file for the same version first, so
     * DownloadManager writes a fresh file under the exact name that verifyArchive later reads.
     */
    private void download(Activity activity, JSONObject release) {
        try {
            String url = fileUrl(release);
            if (url == null) throw new IOException("Invalid publisher URL");
            int code = release.getInt("versionCode");
            File file = updateFile(activity, code);
            if (file == null) throw new IOException("No download storage");
            DownloadManager manager = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
            long previous = prefs(activity).getLong("download_id", -1L);
            // Only positive ids are removed; the -1 default means there is nothing to cancel.
            if (previous > 0) manager.remove(previous);
            if (file.exists() && !file.delete()) throw new IOException("Could not replace pending APK");
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Future Code " + release.optString("versionName"));
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, file.getName());
            long id = manager.enqueue(request);
            // Three values are stored together: the id, used by resumeDownload and install; the
            // version code, used to detect an already-downloaded release; and the full release
            // JSON, whose hashes verifyArchive checks.
            prefs(activity).edit().putLong("download_id", id).putInt("downloaded_version", code)
                    .putString("release", release.toString()).apply();
            new AlertDialog.Builder(activity).setMessage("APK Download စတင်ပါပြီ။ Download ပြီးရင် App ဖွင့်ပြီး Install တင်နိုင်ပါတယ်။")
                    .setPositiveButton("OK", null).show();
        } catch (Exception ignored) {
            new AlertDialog.Builder(activity).setMessage("Update Download စတင်မရပါ။ Download Link / အင်တာနက် ပြန်စစ်ပါ။")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Runs on every resume. The -1 default means no download has been recorded.
     */
    private void resumeDownload(Activity activity) {
        long id = prefs(activity).getLong("download_id", -1L);
        if (id < 0) return;
        DownloadManager manager = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null) return;
            // A download cancelled or removed outside the app has no row left and counts as failed.
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    : DownloadManager.STATUS_FAILED;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                int code = prefs(activity).getInt("downloaded_version", 0);
                // validated_version marks a version already verified or being offered, so repeated
                // resumes don't start another check. It is set before verification starts and
                // removed on postpone, after the installer opens, when the check fails, or when
                // its result is dropped. A version already installed is not offered again.
                if (prefs(activity).getInt("validated_version", 0) == code || code <= currentVersion(activity)) return;
                prefs(activity).edit().putInt("validated_version", code).apply();
                executor.execute(() -> {
                    boolean ok = verifyArchive(activity);
                    activity.runOnUiThread(() -> {
                        // The result is dropped if the activity is no longer the resumed one or is
                        // finishing, and the mark is cleared so a later resume verifies again.
                        if (activity != currentActivity || activity.isFinishing()) {
                            prefs(activity).edit().remove("validated_version").apply(); return;
                        }
                        if (ok) {
                            new AlertDialog.Builder(activity).setTitle("Update Download ပြီးပါပြီ")
                                    .setMessage("APK Hash၊ Package နဲ့ Signing Certificate စစ်ဆေးပြီးပါပြီ။ Android Installer မှာ ဆက်အတည်ပြုပါ။")
                                    .setPositiveButton("Install", (dialog, which) -> install(activity))
                                    .setNegativeButton("နောက်မှ", (dialog, which) -> prefs(activity).edit()
                                            .remove("validated_version").apply()).show();
                        } else {
                            // A failed check deletes the download and clears its id, version and
                            // validation mark, so the release can be offered again.
                            manager.remove(id);
                            prefs(activity).edit().remove("download_id").remove("downloaded_version")
                                    .remove("validated_version").apply();
                            new AlertDialog.Builder(activity).setMessage("APK Security စစ်ဆေးမှုမအောင်မြင်လို့ Install မလုပ်ပါ။")
                                    .setPositiveButton("OK", null).show();
                        }
                    });
                });
            } else if (status == DownloadManager.STATUS_FAILED) {
                // A failed download clears its id and version, so later resumes stop querying it
                // and the release can be offered again.
                prefs(activity).edit().remove("download_id").remove("downloaded_version")
                        .remove("validated_version").apply();
            }
        } catch (Exception ignored) {}
    }

    // Checks the downloaded APK's hash, package name, version code and signer against the stored release.
    private static boolean verifyArchive(Context context) {
        try {
            JSONObject release = new JSONObject(prefs(context).getString("release", "{}"));
            File file = updateFile(context, release.getInt("versionCode"));
            // Files shorter than 1000 bytes are rejected before any hashing.
            if (file == null || !file.isFile() || file.length() < 1000) return false;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            }
            if (!release.getString("sha256").equalsIgnoreCase(hex(digest.digest()))) return false;
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
            if (info == null || !context.getPackageName().equals(info.packageName)) return false;
            // The archive's package name and version code must match the stored release exactly.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode) != release.getInt("versionCode")) return false;
            // If signingInfo is null on API 28+, the call throws and the catch returns false. The
            // single signer must match the release certificate, and that certificate must also
            // match the running app's signer.
            Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
            return signers != null && signers.length == 1 && release.getString("certificateSha256")
                    .equalsIgnoreCase(hex(MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray())))
                    && currentCert(context).equalsIgnoreCase(release.getString("certificateSha256"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private void install(Activity activity) {
        try {
            // Verifies the file again right before the installer opens, so a file changed after
            // the earlier check is refused.
            if (!verifyArchive(activity)) throw new IOException("APK verification failed");
            // Without install permission on API 26+, the settings page opens and validated_version
            // is cleared. When the user returns, the next resume verifies again and shows the
            // Install dialog once more.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                prefs(activity).edit().remove("validated_version").apply();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            DownloadManager manager = (DownloadManager) activity.getSystemService(DOWNLOAD_SERVICE);
            // Content URI for the stored download id. The read grant lets the installer open it.
            Uri uri = manager.getUriForDownloadedFile(prefs(activity).getLong("download_id", -1L));
            if (uri == null) throw new IOException("Missing DownloadManager URI");
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            // Clears the mark after launching the installer, so a later resume offers Install
            // again if the update did not happen.
            prefs(activity).edit().remove("validated_version").apply();
        } catch (Exception ignored) {
            new AlertDialog.Builder(activity).setMessage("Update Install မဖွင့်နိုင်ပါ။ App ပြန်ဖွင့်ပြီး ထပ်စမ်းပါ။")
                    .setPositiveButton("OK", null).show();
        }
    }

    /**
     * Returning true tells the scheduler that work continues on the pool thread. The finally block
     * always calls jobFinished without asking to reschedule, even when a check throws.
     */
    public static final class PollJob extends JobService {
        private final ExecutorService pool = Executors.newSingleThreadExecutor();
        @Override public boolean onStartJob(JobParameters params) {
            pool.execute(() -> {
                try {
                    checkNotices(this);
                    checkBackgroundVersion(this);
                } catch (Exception ignored) {
                } finally {
                    jobFinished(params, false);
                }
            });
            return true;
        }
        /**
         * Returning true asks the scheduler to retry a run that was stopped early.
         */
        @Override public boolean onStopJob(JobParameters params) { return true; }
        /**
         * Interrupts a running check when the service is destroyed.
         */
        @Override public void onDestroy() { pool.shutdownNow(); super.onDestroy(); }
    }
}
