/*
 * Full-screen splash that shows a random entry from the short_ahadith array, then hands off to
 * MainActivity. One timeoutRunnable does the hand-off: after the delay it shows the interstitial
 * if one has loaded, or opens MainActivity directly. The ad listener set in onCreate opens
 * MainActivity and finishes when the ad is closed. The hold button reposts the same runnable with
 * a 30-second or 3-second delay.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class SplashScreen extends AppCompatActivity {
    /**
     * Replaced in onCreate by the array length, which is used as the bound for the random pick.
     */
    int hadithCount = 100;
    int hadithOffset = 0;
    /**
     * Delay in milliseconds before timeoutRunnable first runs.
     */
    private static int splashDelay = 6000;
    Handler handler = new Handler();
    Button holdButton;
    Runnable timeoutRunnable;
    InterstitialAd interstitialAd;
    String adUnitId;
    /**
     * True while holding; each button tap flips it.
     */
    private boolean paused = false;

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window settings are applied before setContentView, since window features must be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        adUnitId = getResources().getString(R.string.interstitial_ad_id);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        loadAd();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // timeoutRunnable is posted and removed only through this handler, which lets the button
        // cancel a pending run.
        handler = new Handler();
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // If an ad is loaded, show() is called and the listener's onAdClosed() moves on; otherwise
                // MainActivity opens now. Either way the splash finishes.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }else {
                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };

        Random randomHadithNumber = new Random();
        hadithCount = getResources().getStringArray(R.array.short_ahadith).length;
        // nextInt(hadithCount) yields 0 to length-1, for example 0 to 41 for 42 entries, and
        // hadithOffset of 0 leaves that index unchanged. An empty array makes nextInt throw.
        int hadithNumber = hadithOffset + randomHadithNumber.nextInt(hadithCount);

        TextView hadithText = findViewById(R.id.splashText);
        TextView bismText = findViewById(R.id.splashBism);
        Typeface arabicFont = Typeface.createFromAsset(getAssets(), "converted.ttf");
        bismText.setTypeface(arabicFont);
        holdButton = findViewById(R.id.holdButton);

        bismText.setText("\uFDFD");
        hadithText.setText(getResources().getStringArray(R.array.short_ahadith)[hadithNumber]);
        // Lets a long entry scroll inside the TextView.
        hadithText.setMovementMethod(new ScrollingMovementMethod());

        handler.postDelayed(timeoutRunnable, splashDelay);

        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Each tap removes the pending run before posting a new one, so only one hand-off
               // is queued. For example, a tap at 2 s moves it to 32 s, and tapping again at 10 s
               // moves it to 13 s.
               if(paused){
                   paused = false;
                   handler.removeCallbacks(timeoutRunnable);
                   // Resuming: move on to MainActivity after 3 seconds
                   handler.postDelayed(timeoutRunnable, 3000);
                   holdButton.setText("Hold");

               }else{
                   paused = true;
                   handler.removeCallbacks(timeoutRunnable);
                   // Holding: keep the splash screen for 30 seconds before moving on to MainActivity
                   handler.postDelayed(timeoutRunnable, 30000);
                   holdButton.setText("Resume");
               }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the splash screen is shown
    }
}
