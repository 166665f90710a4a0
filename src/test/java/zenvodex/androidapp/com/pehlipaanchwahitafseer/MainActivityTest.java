/*
 * Robolectric tests of the lecture list screen: rows, the header and FAB hidden while scrolled,
 * search filtering, the double back to exit, the rating dialog tied to launch counts and the
 * menu's outgoing intents. Each test starts by clearing the PrefsStore singleton so values from an
 * earlier test's application do not leak in. Tests that need a launch count write it to default
 * shared preferences before building the activity. resetPrefsStore and idle are static so
 * MusicPlayerTest can reuse them.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * PrefsStore keeps its first instance in a static, which outlives each test's application.
     */
    static void resetPrefsStore() throws Exception {
        // Depends on the private static field being named instance; renaming it in PrefsStore
        // breaks every test here.
        Field instance = PrefsStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null target is allowed because the field is static.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetPrefsStore();
    }

    /**
     * Advances the simulated clock and runs every task due within the span; idle(0) runs only what
     * is due now.
     */
    static void idle(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity launchedAfter(int launches) {
        // commit writes synchronously, so the count is in place before the activity is created and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_launch_count", launches).commit();
        return Robolectric.setupActivity(MainActivity.class);
    }

    private ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listview_product);
    }

    /**
     * Builds a fresh row view for the position instead of reading one the list has laid out.
     */
    private String rowName(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void listsEveryLectureWithSerialNameAndDuration() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(activity);
        String[] names = activity.getResources().getStringArray(R.array.dars_names);
        assertEquals(names.length, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Position 1 shows "2. ", so the serial number is the position plus one.
        assertEquals("2. ", ((TextView) row.findViewById(R.id.SrNum)).getText().toString());
        assertEquals(names[1], ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.dars_durations)[1],
                ((TextView) row.findViewById(R.id.dars_duration)).getText().toString());
        // Fresh app storage holds no downloaded file, so the delete button stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.imageButton).getVisibility());
        assertEquals("\uFDFD", ((TextView) activity.findViewById(R.id.Ibteda)).getText().toString());
    }

    @Test
    public void scrollingPastRowTwoHidesHeaderAndFabAndBackShowsThem() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(activity);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        // First visible position 3 is past the threshold; 2 is the first that brings header and
        // FAB back.
        list.setSelection(3);
        // Lets the scroll callbacks and the FAB's hide animation run.
        idle(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.Ibteda).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.line1view).getVisibility());
        assertTrue(fab.isOrWillBeHidden());

        list.setSelection(2);
        idle(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Ibteda).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.line1view).getVisibility());
        assertTrue(fab.isOrWillBeShown());
    }

    @Test
    public void searchFiltersByNameIgnoringCaseAndCloseRestoresTheList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(activity);
        MaterialSearchView searchView = activity.findViewById(R.id.search_view);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Opens search the way a tap on the toolbar's search item would.
        toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        idle(1000);
        assertTrue(searchView.isSearchOpen());
        assertEquals(View.VISIBLE, searchView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.Ibteda).getVisibility());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeHidden());

        // Relies on the text field being the first child of MaterialSearchView.
        EditText field = (EditText) searchView.getChildAt(0);
        // Mixed case still matches both rows whose names contain Alaq, giving the two rows checked
        // below.
        field.setText("aLAQ");
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Surah Al Alaq Part 2", rowName(list, 1));
        // A filtered row still plays its lecture from the full list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(2, shadowOf(activity).getNextStartedActivity()
                .getIntExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key", -1));

        field.setText("");
        // Typing keeps the keyboard up.
        assertTrue(shadowOf(imm).isSoftInputVisible());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query brings back all twelve lectures.
        assertEquals(12, list.getAdapter().getCount());

        field.setText("summary");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getAdapter().getCount());
        // With search open, back closes it and restores the list instead of starting the exit
        // prompt.
        activity.onBackPressed();
        assertFalse(searchView.isSearchOpen());
        assertFalse(activity.isFinishing());
        assertEquals(12, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Ibteda).getVisibility());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isOrWillBeShown());
    }

    @Test
    public void aLaunchBroughtToFrontOnlyFinishes() {
        // A launcher that only brings an existing task forward produces this flag; the activity
        // finishes during create.
        Intent intent = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // As on a device, a create that finishes is followed by destroy alone.
        assertTrue(Robolectric.buildActivity(MainActivity.class, intent).create().destroy().get().isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first back only shows the prompt.
        activity.onBackPressed();
        assertEquals("Tap again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After two seconds the window has passed, so the next back prompts again instead of
        // exiting.
        idle(2000);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Sent straight after the previous back, inside the window, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // A default launch count is below the threshold, so exit shows no rating dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogShowsAfterSevenLaunchesAndRateNowOpensTheStore() throws Exception {
        // Six launches are one short of the threshold.
        launchedAfter(6).onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity activity = launchedAfter(7);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handling the dialog posted to the looper.
        idle(0);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        // After rating, the prompt flag is off, which moves the threshold to fifteen as the next
        // test shows.
        assertFalse(PrefsStore.getInstance(app).isRateEnabled());

        // With no store app the web page opens instead.
        shadowOf(app).checkActivities(true);
        addActivity(new ComponentName("web.browser", "web.browser.Browser"), Intent.ACTION_VIEW, "http");
        activity.rateApp();
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Installs an app whose activity handles the action for the scheme.
     */
    private void addActivity(ComponentName component, String action, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // Implicit activity starts only match filters that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void onceRatedTheDialogWaitsForFifteenLaunchesAndRemindLaterRestartsTheCount() throws Exception {
        // Rating already done moves the threshold: fourteen launches show nothing, fifteen show
        // the dialog.
        PrefsStore.getInstance(app).setRateEnabled(false);
        launchedAfter(14).onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity activity = launchedAfter(15);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the remind-later choice: it closes the dialog, finishes the
        // activity, resets the count to 0 and turns the prompt back on.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(0, PrefsStore.getInstance(app).getLaunchCount());
        assertTrue(PrefsStore.getInstance(app).isRateEnabled());
    }

    @Test
    public void menuOpensStorePagesEmailAboutAndShare() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        int[] links = {R.id.bayanul_quran_id, R.id.ayatul_kursi_id, R.id.muntakhab_nisab_id, R.id.darse_equran_id,
                R.id.dua_e_qunoot_id, R.id.surah_yaseen_id, R.id.urdu_quran_id, R.id.surah_rahman_id, R.id.live_makkah_madina};
        // Each of the nine items must open a store page through a VIEW intent.
        for (int id : links) {
            assertTrue(shadowOf(activity).clickMenuItem(id));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        }

        // No email app: nothing opens.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.contact_us_id));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A handler for SENDTO with the mailto scheme is what lets the contact item start its
        // intent.
        addActivity(new ComponentName("mail.app", "mail.app.Compose"), Intent.ACTION_SENDTO, "mailto");
        shadowOf(activity).clickMenuItem(R.id.contact_us_id);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals("Support Central - Pehli Paanch Wahi Tafseer", email.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(activity).clickMenuItem(R.id.other_apps_id);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/store/apps/developer?id="));
        shadowOf(activity).clickMenuItem(R.id.rate_us_id);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.share_app_id);
        String shared = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("play.google.com/store/apps/details?id=" + app.getPackageName()));
        assertTrue(shared.contains("Shared via Pehli Paanch Wahi Tafseer App."));

        shadowOf(activity).clickMenuItem(R.id.about_us_id);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about screen is built from the very intent the menu started, so extras it needs
        // travel with it.
        informationContent info = Robolectric.buildActivity(informationContent.class, about).setup().get();
        TextView text = info.findViewById(R.id.informationID);
        assertTrue(text.getText().toString().startsWith("Version: 1.0\n"));
        // The scrolling movement method is what lets the long information text scroll inside its
        // TextView.
        assertTrue(text.getMovementMethod() instanceof ScrollingMovementMethod);
    }
}
