/*
 * Runs SplashScreen under Robolectric and checks what it shows and when it hands over to
 * MainActivity, moving the main looper's clock on by hand. Each test reads
 * SystemClock.uptimeMillis before the step it times from. assertOpensMainAfter then idles to one
 * millisecond short of the deadline and checks that nothing has started yet. It then idles the
 * last millisecond and expects MainActivity to be started and the splash to be finishing.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * Setting up the activity moves the clock on by a few frames, so waits count from since.
     */
    private void assertOpensMainAfter(SplashScreen splash, long since, long millis) {
        ShadowActivity shadow = shadowOf(splash);
        // The idle length subtracts the time already used, so the loop stops one millisecond
        // before since + millis; for example since 100, millis 6000 and a clock now at 150 idle
        // 5949 ms, to 6099.
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(since + millis - 1 - SystemClock.uptimeMillis()));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(splash.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsBismillahAndAHadithThenOpensMainAfterSixSeconds() {
        long created = SystemClock.uptimeMillis();
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        TextView bism = splash.findViewById(R.id.splashBism);
        assertEquals("\uFDFD", bism.getText().toString());
        // The Bismillah view must carry its own typeface, not the default one.
        assertNotEquals(android.graphics.Typeface.DEFAULT, bism.getTypeface());
        String hadith = ((TextView) splash.findViewById(R.id.splashText)).getText().toString();
        assertTrue(Arrays.asList(splash.getResources().getStringArray(R.array.short_ahadith)).contains(hadith));

        // Back is ignored.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        assertOpensMainAfter(splash, created, 6000);
    }

    @Test
    public void holdKeepsThirtySecondsAndResumeMovesOnAfterThree() {
        SplashScreen held = Robolectric.setupActivity(SplashScreen.class);
        Button hold = held.findViewById(R.id.holdButton);
        long clicked = SystemClock.uptimeMillis();
        hold.performClick();
        assertEquals("Resume", hold.getText().toString());
        assertOpensMainAfter(held, clicked, 30000);

        SplashScreen resumed = Robolectric.setupActivity(SplashScreen.class);
        Button button = resumed.findViewById(R.id.holdButton);
        button.performClick();
        // The clock is read between the first click, which holds, and the second, which resumes,
        // so the three seconds count from resuming.
        clicked = SystemClock.uptimeMillis();
        button.performClick();
        assertEquals("Hold", button.getText().toString());
        assertOpensMainAfter(resumed, clicked, 3000);
    }
}
