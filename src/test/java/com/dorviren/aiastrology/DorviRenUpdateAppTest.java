/*
 * Checks the app's update flow under Robolectric against a local PublisherHosts HTTPS server that
 * serves a temporary folder. Each test writes latest.json and notices.json into that folder,
 * launches the launcher activity, and drives the main looper until the expected dialog, preference
 * or notification appears. The tests share the "fc_update_v2" preferences: they seed values such
 * as notice_cursor there and read back what the app writes, such as download_id and
 * downloaded_version. setUp gives the installed package the SIGNER signature, so a release passes
 * the signer check when its certificateSha256 is the SHA-256 of SIGNER. Helpers build feeds,
 * answer offer dialogs, finish downloads, and wait with await, which fails after twenty seconds.
 */
package com.dorviren.aiastrology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import example.PublisherHosts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DorviRenUpdateAppTest {
    /**
     * Used twice: as the installed package's signature in setUp, and hashed as every release's
     * certificateSha256, so the two always agree unless a test overrides the hash.
     */
    private static final byte[] SIGNER = "the publisher's signing certificate".getBytes(StandardCharsets.UTF_8);
    /**
     * The downloaded APK body is 2048 zero bytes; release() publishes their SHA-256, so a download
     * verifies only if these exact bytes are written.
     */
    private static final byte[] APK = new byte[2048];
    /**
     * Message the tests expect once a download has been enqueued.
     */
    private static final String STARTED = "APK Download စတင်ပါပြီ။ Download ပြီးရင် App ဖွင့်ပြီး Install တင်နိုင်ပါတယ်။";
    /**
     * Title of the dialog that offers installation after a finished download has been verified.
     */
    private static final String INSTALL_TITLE = "Update Download ပြီးပါပြီ";

    /**
     * Each test gets a fresh root folder, so feeds and notices written by one test are never seen
     * by another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private PublisherHosts hosts;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The package info is changed in place, before any test launches the activity.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(SIGNER)};
        prefs = app.getSharedPreferences("fc_update_v2", Context.MODE_PRIVATE);
        // The server binds the fixed port 443, so it must be closed after every test before the
        // next one can start its own.
        hosts = new PublisherHosts(folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 443 for the next test.
        hosts.close();
    }

    @Test
    public void startCreatesChannelAndSchedulesPollJob() {
        // No activity is launched in this test: the channel and the job must already exist once
        // the application has been created.
        assertEquals("fc_owner_updates",
                app.getSystemService(NotificationManager.class).getNotificationChannel("fc_owner_updates").getId());
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1032194);
        assertEquals(DorviRenUpdateApp.PollJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms between polls.
        assertEquals(6 * 60 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertFalse(job.isPersisted());
    }

    @Test
    public void noticesNewerThanCursorArePostedOnlyWithPermission() throws Exception {
        prefs.edit().putLong("notice_cursor", 3).apply();
        // With the cursor at 3, only two notices qualify: id 2 is not above the cursor, and the
        // other-app notice is filtered out by app id, leaving 5 and 100007.
        notices(notice("ai-astrology", 2), notice("ai-astrology", 5), notice("ai-astrology", 100007), notice("other-app", 9));
        feed(release(2));
        ActivityController<Activity> activity = launch();
        await(() -> getLatestAlertDialog() != null);
        // Without the notification permission nothing is posted and the cursor stays at 3, so the
        // notices are fetched again later instead of being skipped.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(3, prefs.getLong("notice_cursor", 0));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Moves the clock past the five-minute gap so the following resume is allowed to check
        // again.
        later();
        activity.pause().resume();
        await(() -> prefs.getLong("notice_cursor", 0) == 100007);
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        // The expected ids fit 240000 plus the notice id modulo 100000: notice 5 gives 240005, and
        // notice 100007 gives 240007.
        assertEquals("Notice 5", title(shadowOf(notifications()).getNotification(240005)));
        assertEquals("Notice 100007", title(shadowOf(notifications()).getNotification(240007)));
    }

    @Test
    public void offersFirstNewerReleaseOfThisAppAndSignerOnceInFiveMinutes() throws Exception {
        // The first two entries carry another app id and another package, so they are ignored;
        // release 3 is the first remaining entry and is offered even though release 5 comes later.
        feed(release(9).put("id", "other-app"), release(9).put("packageName", "com.other"),
                release(3), release(5));
        ActivityController<Activity> activity = launch();
        await(() -> getLatestAlertDialog() != null);
        AlertDialog dialog = getLatestAlertDialog();
        assertEquals("Future Code 3.0 Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Auto Download ဖွင့်မယ်", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("ယခု Download", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("နောက်မှ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        int asked = hosts.requests().size();
        // Only four minutes pass, which is under the five-minute gap, so this resume must not
        // fetch anything; the sleep gives a stray background fetch time to reach the server before
        // the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        activity.pause().resume();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asked, hosts.requests().size());
    }

    @Test
    public void refusesReleasesThatAreNotNewerOrNotOfThisSigner() throws Exception {
        // Carries an acceptable release 2 but is padded past 100000 characters; the test expects
        // no offer from it, so the oversized body must be refused as a whole.
        String large = new JSONObject().put("apps", new JSONArray().put(release(2))).put("padding", "x".repeat(100000)).toString();
        // Each row is a feed that must not produce an offer. Release 1 is not newer than the
        // installed version. In the second row, release 1 comes first and is the entry that
        // decides, so release 2 behind it is never offered. The third row has the hash of another
        // certificate, and the fourth has a hash that is not hex.
        Object[][] refused = {
                {release(1)},
                {release(1), release(2)},
                {release(2).put("certificateSha256", sha256("another signer".getBytes(StandardCharsets.UTF_8)))},
                {release(2).put("sha256", "not-a-hash")},
        };
        ActivityController<Activity> activity = launch();
        for (Object[] entries : refused) {
            feed(entries);
            // Waits until this feed's check has really finished before the next feed replaces the
            // file.
            checkTwice(activity);
        }
        Files.writeString(feedFile().toPath(), large);
        checkTwice(activity);
        assertNull(getLatestAlertDialog());

        // The same activity still offers a valid feed afterwards, so the refusals above were not
        // caused by a checker that had stopped working.
        feed(release(2));
        checkTwice(activity);
        assertEquals("Future Code 2.0 Update", shadowOf(getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void downloadNowEnqueuesReleaseFromAllowedHostsOnly() throws Exception {
        // The neutral button is "download now"; it enqueues release 2 without changing the opt-in.
        ActivityController<Activity> activity = answerOffer(AlertDialog.BUTTON_NEUTRAL);
        long id = prefs.getLong("download_id", -1);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(id);
        // The relative file name "future-code-v2.apk" is resolved against the feed's directory on
        // releases.example.
        assertEquals("https://releases.example/AI-Recap-GitHub/apps/future-code-v2.apk", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(downloadFile(2)), shadowOf(request).getDestination());
        assertEquals(2, prefs.getInt("downloaded_version", 0));
        assertEquals(2, new JSONObject(prefs.getString("release", "{}")).getInt("versionCode"));
        assertEquals(STARTED, shadowOf(getLatestAlertDialog()).getMessage().toString());

        // An APK on cdn.example must not be enqueued: the error message is expected, and
        // download_id must still point to the earlier download.
        feed(release(3).put("file", "https://cdn.example/elsewhere/future-code-v3.apk"));
        later();
        activity.pause().resume();
        await(() -> "Future Code 3.0 Update".equals(String.valueOf(shadowOf(getLatestAlertDialog()).getTitle())));
        click(getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Update Download စတင်မရပါ။ Download Link / အင်တာနက် ပြန်စစ်ပါ။",
                shadowOf(getLatestAlertDialog()).getMessage().toString());
        assertEquals(id, prefs.getLong("download_id", -1));
    }

    @Test
    public void autoDownloadOptInDownloadsNextReleaseWithoutAsking() throws Exception {
        // The positive button both opts in to automatic downloads and downloads release 2 at once.
        ActivityController<Activity> activity = answerOffer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("auto_download_opt_in", false));
        assertEquals(2, prefs.getInt("downloaded_version", 0));

        feed(release(3));
        later();
        activity.pause().resume();
        // With the opt-in set, release 3 is downloaded on the next check; the assertion below
        // confirms that no offer dialog for 3.0 was ever shown.
        await(() -> prefs.getInt("downloaded_version", 0) == 3);
        assertEquals(STARTED, shadowOf(getLatestAlertDialog()).getMessage().toString());
        assertFalse(ShadowAlertDialog.getShownDialogs().stream().anyMatch(shown ->
                "Future Code 3.0 Update".equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))));
    }

    @Test
    public void finishedDownloadIsVerifiedThenHandedToInstaller() throws Exception {
        ActivityController<Activity> activity = downloadFinished(APK);
        activity.pause(); // the check's result is dropped; the next resume checks again
        await(() -> !prefs.contains("validated_version"));
        activity.resume();
        // The resume verifies the file again, and this time the install dialog stays up.
        await(() -> INSTALL_TITLE.equals(String.valueOf(shadowOf(getLatestAlertDialog()).getTitle())));
        // Without the install-packages permission, the positive button opens the unknown-sources
        // settings for this package instead of the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog first = getLatestAlertDialog();
        click(first, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.dorviren.aiastrology", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.pause().resume();
        // Once the permission is granted, the next resume shows a new install dialog, which is a
        // different object from the first one.
        await(() -> getLatestAlertDialog() != first);
        click(getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent installer = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets DownloadManager's content URI rather than a file path, along with a
        // read grant for it.
        assertEquals(downloads().getUriForDownloadedFile(prefs.getLong("download_id", -1)), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The installed version now equals the release's version code 2, as it would after a
        // successful install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        activity.pause().resume();
        assertFalse(prefs.contains("validated_version")); // the installed update is not offered again
    }

    @Test
    public void finishedDownloadWithOtherHashIsRemoved() throws Exception {
        byte[] changed = APK.clone();
        // Changing a single byte is enough to make the SHA-256 differ from the one the feed
        // published.
        changed[0] = 1;
        ActivityController<Activity> activity = downloadFinished(changed);
        await(() -> !prefs.contains("download_id"));
        assertEquals("APK Security စစ်ဆေးမှုမအောင်မြင်လို့ Install မလုပ်ပါ။",
                shadowOf(getLatestAlertDialog()).getMessage().toString());
        // Besides the stored id, the download itself is removed from DownloadManager.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        awaitOfferInNewProcess(activity);
    }

    @Test
    public void cancelledOrFailedDownloadIsForgottenAndOfferedAgain() throws Exception {
        ActivityController<Activity> activity = answerOffer(AlertDialog.BUTTON_NEUTRAL);
        downloads().remove(prefs.getLong("download_id", -1)); // as the user's cancel does
        awaitOfferInNewProcess(activity);
        click(getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        // A failed status is handled like a cancel: the download is forgotten and release 2 is
        // offered again.
        shadowOf(shadowOf(downloads()).getRequest(prefs.getLong("download_id", -1))).setStatus(DownloadManager.STATUS_FAILED);
        awaitOfferInNewProcess(activity);
        assertFalse(prefs.contains("download_id"));
    }

    @Test
    public void pollJobPostsNoticesAndAnnouncesEachReleaseOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notices(notice("ai-astrology", 4));
        feed(release(2));
        runPollJob();
        assertEquals("Notice 4", title(shadowOf(notifications()).getNotification(240004)));
        // Release announcements use notification id 330000, separate from the notice ids that
        // start at 240000.
        Notification release = shadowOf(notifications()).getNotification(330000);
        assertEquals("Future Code Update", title(release));
        assertEquals("2.0 အသစ်ရပါပြီ။ App ဖွင့်ပြီး Update ရယူပါ။", release.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // notified_release records the announced version, so the second run posts nothing, even
        // after cancelAll has cleared the first notification.
        assertEquals(2, prefs.getInt("notified_release", 0));

        notifications().cancelAll();
        runPollJob();
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void notificationPermissionIsRequestedOnlyOnce() {
        ActivityController<Activity> first = launch();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first.get()).getLastRequestedPermission().requestedPermissions[0]);
        first.pause();
        // The second launch asks for nothing, although the permission was never granted.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    /** Downloads release 2 now and finishes the download with the given bytes. */
    private ActivityController<Activity> downloadFinished(byte[] bytes) throws Exception {
        ActivityController<Activity> activity = answerOffer(AlertDialog.BUTTON_NEUTRAL);
        DownloadManager.Request request = shadowOf(downloads()).getRequest(prefs.getLong("download_id", -1));
        // The file is written where the app asked DownloadManager to save it.
        File file = new File(shadowOf(request).getDestination().getPath());
        Files.write(file.toPath(), bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(2);
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[]{new Signature(SIGNER)});
        // Registers archive info for that path with the same package, version code 2 and SIGNER,
        // so only the SHA-256 of the bytes decides the outcome.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Resuming makes the app look at the finished download.
        activity.pause().resume();
        return activity;
    }

    /** Installs a second callback, as a new process would, and awaits its offer of release 2. */
    private void awaitOfferInNewProcess(ActivityController<Activity> activity) {
        DorviRenUpdateApp.install(app);
        // Moves past the five-minute gap so the resume starts a fresh check.
        later();
        activity.pause().resume();
        await(() -> "Future Code 2.0 Update".equals(String.valueOf(shadowOf(getLatestAlertDialog()).getTitle())));
    }

    /** Offers release 2 and answers its dialog with the given button. */
    private ActivityController<Activity> answerOffer(int button) throws Exception {
        feed(release(2));
        ActivityController<Activity> activity = launch();
        await(() -> getLatestAlertDialog() != null);
        click(getLatestAlertDialog(), button);
        return activity;
    }

    /** Clicks a dialog's button; the dialog hands the click on through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the posted click message so the app's click handler has finished before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runPollJob() {
        DorviRenUpdateApp.PollJob job = Robolectric.setupService(DorviRenUpdateApp.PollJob.class);
        // A true return means the work goes on in the background; the job is complete only once
        // jobFinished has been called.
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
    }

    private ActivityController<Activity> launch() {
        // setup() runs create, start, postCreate and resume, so the resume-driven checks start at
        // once.
        return Robolectric.buildActivity(Activity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    /** Moves the clock past the five-minute gap between foreground checks. */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
    }

    /** Resumes until two more feed checks have started: the first of them has then finished. */
    private void checkTwice(ActivityController<Activity> activity) {
        // Each failed round moves the clock past the gap and resumes, so every round is allowed to
        // start another check.
        long target = feedRequests() + 2;
        await(() -> {
            if (feedRequests() >= target) return true;
            later();
            activity.pause().resume();
            return false;
        });
    }

    private long feedRequests() {
        // Counts only feed fetches; notice and APK requests are logged in the same list.
        return hosts.requests().stream().filter(path -> path.endsWith("/latest.json")).count();
    }

    private static void await(BooleanSupplier done) {
        // A wall-clock limit: the checks run on background threads, so Robolectric's paused clock
        // cannot be used to time them out.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-thread work posted by background threads, such as dialogs and preference
            // writes, before testing the condition again.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private JSONObject release(int code) throws Exception {
        // Builds a release that passes every check for this app; tests override one field with put
        // to make it fail. For example, release(2) has versionName "2.0", file
        // "future-code-v2.apk", the hash of APK and the hash of SIGNER.
        return new JSONObject().put("id", "ai-astrology").put("packageName", app.getPackageName())
                .put("versionCode", code).put("versionName", code + ".0").put("file", "future-code-v" + code + ".apk")
                .put("sha256", sha256(APK)).put("certificateSha256", sha256(SIGNER));
    }

    private static JSONObject notice(String appId, long id) throws Exception {
        // The title "Notice " + id is what the notification assertions compare.
        return new JSONObject().put("app", appId).put("id", id).put("title", "Notice " + id).put("message", "Text " + id);
    }

    private File feedFile() {
        // Served at /AI-Recap-GitHub/apps/latest.json, the path that feedRequests counts.
        File file = new File(folder.getRoot(), "AI-Recap-GitHub/apps/latest.json");
        file.getParentFile().mkdirs();
        return file;
    }

    private void feed(Object... entries) throws Exception {
        // Entries are written in the given order, which matters because the first matching entry
        // decides.
        Files.writeString(feedFile().toPath(), new JSONObject().put("apps", new JSONArray(entries)).toString());
    }

    private void notices(Object... entries) throws Exception {
        // Kept at the folder root, where the notice endpoint reads it and filters it by app and
        // since.
        Files.writeString(new File(folder.getRoot(), "notices.json").toPath(),
                new JSONObject().put("notices", new JSONArray(entries)).toString());
    }

    private File downloadFile(int code) {
        // The destination name DownloadManager is expected to receive for version code.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "future-code-ai-astrology-v" + code + ".apk");
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private DownloadManager downloads() {
        return app.getSystemService(DownloadManager.class);
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 255 treats each byte as unsigned, and %02x pads it to two lowercase digits,
        // giving 64 hex characters to match the app's format.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", item & 255));
        return hex.toString();
    }
}
