/*
 * The start: `mvn -q test -Dtest=LaunchApp` (as root, for port 443). Robolectric is the host here
 * and does what a phone does: it creates DorviRenUpdateApp from the manifest and launches the
 * launcher. This class does the rest of the host's part: it starts the stand-in for the publisher's
 * hosts on stubs/sample/, gives the installed app the sample signer, grants notifications as the
 * user would, waits for the background check, and prints what the app showed.
 */
package com.dorviren.aiastrology;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.Signature;
import android.os.Looper;

import example.PublisherHosts;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path sample = Path.of("stubs/sample");
        try (PublisherHosts hosts = new PublisherHosts(sample)) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                    new Signature[]{new Signature(Files.readAllBytes(sample.resolve("signer.der")))};
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            Robolectric.buildActivity(Activity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            long end = System.currentTimeMillis() + 30000;
            while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            System.out.println("No dialog shown.");
            return;
        }
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            System.out.println("  [" + dialog.getButton(button).getText() + "]");
        }
    }
}
