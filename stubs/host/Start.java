/*
 * The app's start in its host, Robolectric (run by the README's start command). It boots the app
 * from its manifest: the Application, then the activity that the MAIN/LAUNCHER filter names,
 * resolved through the PackageManager, and prints what that screen shows. Then, as the launcher
 * does, it opens AddApplication with a superFolderName beside the stand-ins and prints the apps
 * its grid shows once the first page has loaded.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        print(open(launch).getWindow().getDecorView());

        Device.setUp();
        Intent folder = new Intent().setClassName(app, "com.obtatec.supergou.addapplication.AddApplication")
                .putExtra("superFolderID", 1L)
                .putExtra("superFolderName", "Shopping");
        Activity list = open(folder);
        AdapterView<?> grid = list.findViewById(list.getResources()
                .getIdentifier("applist", "id", app.getPackageName()));
        Device.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getCount() > 0);
        System.out.println("Its grid shows " + grid.getCount() + " apps:");
        int nameId = list.getResources().getIdentifier("app_name", "id", app.getPackageName());
        for (int i = 0; i < grid.getCount(); i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            System.out.println("  " + ((TextView) item.findViewById(nameId)).getText());
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + activity.getClass().getName());
        return activity;
    }

    /** Each shown view that has an id, with its text or hint. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String line = "  " + view.getClass().getSimpleName() + " "
                    + view.getResources().getResourceEntryName(view.getId());
            if (view instanceof EditText) {
                line += " hint \"" + ((EditText) view).getHint() + "\"";
            } else if (view instanceof TextView) {
                line += " \"" + ((TextView) view).getText() + "\"";
            }
            System.out.println(line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
