/*
 * Main screen that builds a list of items from two paired string arrays, filters it by name
 * through a search view, and opens MusicPlayer for a tapped row or from the floating button. One
 * interstitial ad is requested in onCreate and again in onRestart. Each tap either shows the ad
 * and opens the player from the ad's close callback, or opens the player at once when no ad has
 * loaded. A launch count and rate flag kept in PrefsStore decide whether a back press also shows a
 * rating dialog. The options menu opens store pages, a feedback email, the about screen, sharing
 * and rating.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared by the button and the row taps. Each tap replaces its listener, so only the most
     * recent tap's onAdClosed runs when the ad closes.
     */
    InterstitialAd interstitialAd;
    MaterialSearchView searchView;
    TextView headerText;
    FloatingActionButton fab;
    /**
     * True for two seconds after a first back press; a second press inside that window leaves the
     * activity.
     */
    private boolean exitPressed;
    private ListView listView;
    private DarsAdapter adapter;
    /**
     * Full list in resource order, where each item's id equals its index. Row taps look items up
     * here by the view's tag, even while filtered results are shown.
     */
    private List<DarsItem> darsList;
    /**
     * Reused across searches: cleared, then refilled with copies of the matching items, which keep
     * their original ids.
     */
    private List<DarsItem> filteredList;
    private DarsAdapter searchAdapter;
    /**
     * Store page link built from the package name in onCreate and placed in the share text.
     */
    String appLink;
    /**
     * Reused by onOptionsItemSelected for each store-page link.
     */
    Intent intent;
    String adUnitId;

    /**
     * A non-zero labelRes means the label is a string resource and is looked up in the current
     * locale. Zero means the label was given only as a literal, so nonLocalizedLabel is used.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Builds a default request for the shared interstitial; called from onCreate and onRestart.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Rate Now opens the store and turns the rate flag off. Remind Me Later deletes the launch
     * count, keeps the flag on and finishes the activity, so counting toward the next prompt
     * starts again from zero.
     */
    private AlertDialog buildRateDialog(String dialogTitle, String dialogMessage) { //Rating Alert Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(new androidx.appcompat.view.ContextThemeWrapper(this, R.style.Theme_AppCompat_DayNight_DarkActionBar));
        builder.setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                rateApp();
                PrefsStore.getInstance(getApplicationContext()).setRateEnabled(false);
            }
        }).setNeutralButton("Remind Me Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PrefsStore.getInstance(getApplicationContext()).resetLaunchCount();
                PrefsStore.getInstance(getApplicationContext()).setRateEnabled(true);
                finish();
            }
        }).setMessage(dialogMessage).setTitle(dialogTitle);
        return builder.create();
    }

    /**
     * The flag picks the threshold: when it is on (the default), the stored count must exceed 7;
     * when it is off, the count must exceed 15. For example, with the flag off a count of 16 shows
     * the dialog and 15 does not. Rate Now leaves the count as it is, so once it is above 15 the
     * off branch matches on each later call.
     */
    private void showRateDialogIfNeeded() {
        AlertDialog dialog = null;
        boolean isRateModeOn = PrefsStore.getInstance(getApplicationContext()).isRateEnabled();
        int launchCount = PrefsStore.getInstance(getApplicationContext()).getLaunchCount();

        if (isRateModeOn) if (launchCount > 7) {
            dialog = buildRateDialog("Rate App", "Please support and encourage our work by rating this App.\n~JazakAllahu Khair~\n");
            dialog.show();
        }

        if (!isRateModeOn) if (launchCount > 15) {
            dialog = buildRateDialog("Rate App", "Please support and encourage our work by rating this App.\n~JazakAllahu Khair~\n");
            dialog.show();
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits matches to email apps; recipients, subject and
     * a fixed body travel as extras. When nothing resolves, the method returns without any message
     * to the user.
     */
    public void sendFeedbackEmail(String[] developerEmail, String developerMessage) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, developerEmail);
        intent.putExtra(Intent.EXTRA_SUBJECT, developerMessage);
        intent.putExtra(Intent.EXTRA_TEXT, "Please send us your feedback/suggestions here..");

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void openAboutUs() {
        Intent intent = new Intent(getApplicationContext(), informationContent.class);
        startActivity(intent);
    }

    public void openOtherApps() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        // While the search view is open, back closes it instead of the exit logic.
        if (searchView.isSearchOpen()) searchView.closeSearch();
        else {
            // A second press within the window goes to the default back handling and returns. The
            // toast, timer and rating check below run only on a press that opens the window.
            if (exitPressed) {
                super.onBackPressed();
                return;
            }
            this.exitPressed = true;
            Toast.makeText(this, "Tap again to exit", Toast.LENGTH_SHORT).show();

            // The no-argument Handler posts to the current thread's looper. The flag is cleared
            // 2000 ms after the first press, and the window is not extended by later presses.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exitPressed = false;
                }
            }, 2000);

            //Call Rating Dialog method here.
            showRateDialogIfNeeded();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ad setup and the first request come before super.onCreate and the brought-to-front
        // check, so a request is sent even when this instance finishes at once.
        adUnitId = getResources().getString(R.string.interstitial_ad_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        loadAd();
        super.onCreate(savedInstanceState);

        // When the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes
        // before setting its layout or counting a launch.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appLink = "http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();//Application Link On Google Play Store to be shared.

        fab = findViewById(R.id.fab);
    // Incremented on every onCreate that passes the check above; showRateDialogIfNeeded compares
    // this count with 7 or 15.
    PrefsStore.getInstance(getApplicationContext()).incrementLaunchCount();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is replaced on each tap, so onAdClosed() opens the music player with
                // the fab extra of 1. When no ad is loaded the player is opened directly instead of
                // showing one.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        Intent intent = new Intent(getApplicationContext(), MusicPlayer.class);
                        intent.putExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key_fab", 1); //Invoke Music Player from Floating Action Button.
                        startActivity(intent);
                    }
                });

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else{
                    Intent intent = new Intent(getApplicationContext(), MusicPlayer.class);
                    intent.putExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key_fab", 1); //Invoke Music Player from Floating Action Button.
                    startActivity(intent);
                }

            }
        });

        //Header Text showing up and disappearing based on open and close of search view
        headerText = findViewById(R.id.Ibteda);
        // converted.ttf must exist in assets, since createFromAsset throws when the font can't be
        // loaded.
        Typeface arabicFont = Typeface.createFromAsset(getAssets(), "converted.ttf");
        headerText.setTypeface(arabicFont);
        headerText.setText("\uFDFD");

        searchView = findViewById(R.id.search_view);
        listView = findViewById(R.id.listview_product);

        darsList = new ArrayList<>();
        filteredList = new ArrayList<>();

        // The arrays are paired by index, so dars_durations needs at least as many entries as
        // dars_names, or the loop throws ArrayIndexOutOfBoundsException. Each item gets its index
        // as its id.
        String[] darsNames = getResources().getStringArray(R.array.dars_names);
        String[] darsDurations = getResources().getStringArray(R.array.dars_durations);

        for(int i = 0; i < darsNames.length; i++)
        {
            darsList.add(new DarsItem(i, darsNames[i], darsDurations[i] ));
        }
        // adapter shows the full list; searchAdapter wraps filteredList, which stays empty until a
        // query is submitted.
        adapter = new DarsAdapter(getApplicationContext(), darsList);
        searchAdapter = new DarsAdapter(getApplicationContext(), filteredList);
        listView.setAdapter(adapter);

        // Opening and closing both restore the full adapter, so results from an earlier search
        // don't reappear. The button and header are hidden only while searching.
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                listView.setAdapter(adapter);
                fab.hide();
                headerText.setVisibility(View.GONE);
            }

            @Override
            public void onSearchViewClosed() {
                listView.setAdapter(adapter);
                fab.show();
                headerText.setVisibility(View.VISIBLE);
            }
        });


        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // Matching is a case-insensitive substring test on names. For example, query "AL"
                // lowered to "al" matches both "Alif" and "Khalq". A null or empty query puts the
                // full adapter back.
                if(query != null && !query.isEmpty())
                {
                    // When the list is non-empty and nothing matches, the view shows an empty
                    // adapter rather than the full list.
                    filteredList.clear();

                    for (int i = 0; i < darsList.size(); i++) {
                        if (darsList.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                            filteredList.add(new DarsItem(darsList.get(i).getId(), darsList.get(i).getName(), darsList.get(i).getDuration()));
                        }
                        searchAdapter = new DarsAdapter(getApplicationContext(), filteredList);
                        listView.setAdapter(searchAdapter);
                    }
                }
                else {
                    listView.setAdapter(adapter);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs on every text change and keeps the soft keyboard shown with SHOW_FORCED.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null)
                    imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // The row view is final so this callback can read its tag after the ad closes.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                    // The tag, not the position argument, indexes darsList. This keeps filtered
                    // rows pointing at the right item, provided the adapter tags rows with the
                    // item id.
                    Integer extraValue = (Integer) view.getTag();

                    Toast.makeText(getApplicationContext(), "Playing " + darsList.get(extraValue).getName(), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getApplicationContext(), MusicPlayer.class);

                    intent.putExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key", extraValue);
                    startActivity(intent);
                    }
                });

                // Same as the fab: show() when an ad is loaded, with the player opened from onAdClosed();
                // otherwise the player opens directly here.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                else{
                    Integer extraValue = (Integer) view.getTag();

                    Toast.makeText(getApplicationContext(), "Playing " + darsList.get(extraValue).getName(), Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getApplicationContext(), MusicPlayer.class);

                    intent.putExtra("zenvodex.androidapp.com.pehlipaanchwahitafseer.message_key", extraValue);
                    startActivity(intent);
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Skipped while the search view is open. Once the first visible row is past index 2
                // (for example row 3 at the top), the header is hidden and line1view shown;
                // otherwise the reverse.
                if (!searchView.isSearchOpen()) {
                    if (listView.getFirstVisiblePosition() > 2) {
                        fab.hide();
                        headerText.setVisibility(View.GONE);
                        findViewById(R.id.line1view).setVisibility(View.VISIBLE);
                    } else {

                        fab.show();
                        headerText.setVisibility(View.VISIBLE);
                        findViewById(R.id.line1view).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * search_menu is inflated first so action_search exists when the search view is bound to it.
     * menu_main then adds its items to the same menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        searchView.setMenuItem(item);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Each store-link id builds a fresh ACTION_VIEW intent in the shared field and returns
        // true. Ids not matched here go to the superclass.
        if (id == R.id.bayanul_quran_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.bayanulquran"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.ayatul_kursi_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.ayatulkursi"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.muntakhab_nisab_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.muntakhabnisab"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.darse_equran_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.dars_e_quran"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.dua_e_qunoot_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.duaequnoot"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.surah_yaseen_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.surahyaseen"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.urdu_quran_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.urduquran"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.surah_rahman_id) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.surahrahman"));
            startActivity(intent);
            return true;
        }
        if (id == R.id.live_makkah_madina) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.apps.livemakkahmadina"));
            startActivity(intent);
            return true;
        }

        if (id == R.id.contact_us_id) {
            String email = "support@apps.example";
            String subject = "Support Central - " + getAppName(getApplicationContext());
            sendFeedbackEmail(new String[]{email}, subject);
            return true;
        }
        if (id == R.id.about_us_id) {
            openAboutUs();
            return true;
        }
        if (id == R.id.other_apps_id) {
            openOtherApps();
            return true;
        }
        if (id == R.id.rate_us_id) {
            rateApp();
            return true;
        }
        if (id == R.id.share_app_id) {
            shareApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests a new ad each time the activity comes back from the stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh your views here
        adapter.notifyDataSetChanged();

    }

    /**
     * The market: URI is tried first so a store app can take it. If no activity handles it,
     * ActivityNotFoundException switches to the web store link. NO_HISTORY keeps the store screen
     * off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    public void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    /**
     * The shared text is "Check out this App..", the store link, then "Shared via <label> App.",
     * sent as text/plain.
     */
    public void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Check out this App..\n" + appLink + "\nShared via " + getAppName(getApplicationContext()) + " App.");
        intent.setType("text/plain");
        startActivity(intent);
    }
}
