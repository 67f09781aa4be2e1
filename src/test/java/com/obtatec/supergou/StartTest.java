/*
 * Checks that the application runs as GnSuperGouApp and that the package's launcher intent opens
 * SearchViewActivity. The activity is built from the class the intent names, so the launcher entry
 * decides which screen opens.
 */
package com.obtatec.supergou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentOpensTheSearchScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GnSuperGouApp);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.obtatec.supergou");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        assertTrue(activity instanceof SearchViewActivity);
        assertEquals("Search", ((TextView) activity.findViewById(R.id.sea_conf)).getText().toString());
    }
}
