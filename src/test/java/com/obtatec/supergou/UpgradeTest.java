/*
 * Robolectric tests of the upgrade check, which only runs when the package com.obtatec.appupgrade
 * is installed. startWithTheUpgradePackage installs it and calls onCreate on the application again
 * so the check is set up. The first screen to start sends the check service intent, and later
 * screens do not send it again. A true result broadcast opens the upgrade dialog activity, or is
 * held until a screen resumes.
 */
package com.obtatec.supergou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    /**
     * The action the upgrade package broadcasts with its check result; the boolean extra "result"
     * says whether to offer the upgrade.
     */
    private static final String RESULT = "com.obtatec.appupgrade.action.GN_APP_UPGRADE_CHECK_VERSION_RESULT";
    private static final String DIALOG = "com.obtatec.appupgrade.action.GN_APP_UPGRAGE_SHOW_DIALOG";
    private final Application app = RuntimeEnvironment.getApplication();

    private void upgradeResult(boolean result) {
        app.sendBroadcast(new Intent(RESULT).putExtra("result", result));
        // Idling the main looper lets the registered receiver handle the broadcast before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startWithTheUpgradePackage() {
        PackageInfo upgrade = new PackageInfo();
        upgrade.packageName = "com.obtatec.appupgrade";
        shadowOf(app.getPackageManager()).installPackage(upgrade);
        app.onCreate();
    }

    @Test
    public void withTheUpgradePackageTheFirstScreenChecksAndTheResultOpensTheDialog() {
        startWithTheUpgradePackage();

        Activity search = Robolectric.buildActivity(SearchViewActivity.class).setup().get();
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("android.intent.action.GN_APP_UPGRADE_CHECK_VERSION", check.getAction());
        assertEquals("com.obtatec.appupgrade", check.getPackage());
        assertEquals("com.obtatec.supergou", check.getStringExtra("package"));
        Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "http://shop.example/"))
                .setup();
        // A second screen starting does not send the check again.
        assertNull(shadowOf(app).getNextStartedService());

        upgradeResult(true);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DIALOG, dialog.getAction());
        assertEquals("com.obtatec.supergou", dialog.getStringExtra("package"));
    }

    @Test
    public void aResultWithNoScreenInFrontWaitsForTheNextScreen() {
        startWithTheUpgradePackage();
        ActivityController<SearchViewActivity> search = Robolectric.buildActivity(SearchViewActivity.class).setup();
        // With the only screen paused, a false then a true result start no dialog.
        search.pause();
        upgradeResult(false);
        upgradeResult(true);
        assertNull(shadowOf(app).getNextStartedActivity());

        search.resume();
        // Resuming shows the held dialog once; a later false result opens nothing.
        assertEquals(DIALOG, shadowOf(app).getNextStartedActivity().getAction());
        upgradeResult(false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutTheUpgradePackageNothingIsChecked() {
        // Without the upgrade package, neither the check service nor the dialog is started.
        Robolectric.buildActivity(SearchViewActivity.class).setup();
        upgradeResult(true);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
