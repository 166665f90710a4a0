/*
 * Builds the activity that the package manager names as the launcher entry, prints its splash
 * text, then advances the main looper so work the splash has posted can run. It takes the next
 * activity the splash started, builds it the same way and prints the serial number, name and
 * duration of each list row, so the screens can be read without a device.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would, with Robolectric as the host, and prints what its screens
 * show: mvn -q test -Dtest=LaunchApp. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the launch intent, so the test follows whatever activity the
        // manifest marks as the launcher.
        Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
        System.out.println(((TextView) splash.findViewById(R.id.splashText)).getText());

        // Six simulated seconds on the main looper run delayed tasks posted within that span; if
        // nothing was started by then, next is null and the following line throws.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        ListView list = main.findViewById(R.id.listview_product);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = rows.getView(i, null, list);
            // The serial text already carries its ". " separator, so no space is added before the
            // name.
            System.out.println(((TextView) row.findViewById(R.id.SrNum)).getText() + "" + ((TextView) row.findViewById(R.id.tv_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.dars_duration)).getText());
        }
    }
}
