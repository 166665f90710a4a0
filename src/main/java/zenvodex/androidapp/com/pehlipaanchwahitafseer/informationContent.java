/*
 * Shows a scrollable information screen. It lists the installed app version, the developer contact
 * line, a biography of the lecturer and a disclaimer, all in one TextView.
 */
package zenvodex.androidapp.com.pehlipaanchwahitafseer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class informationContent extends AppCompatActivity {
    String versionName;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        TextView infoText = findViewById(R.id.informationID);
        // The movement method lets the TextView scroll its own long text without being wrapped in
        // a ScrollView.
        infoText.setMovementMethod(new ScrollingMovementMethod());

        try {
            // The version is read from this app's own package info, with flags 0.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, versionName keeps its default null and the text begins
            // "Version: null".
            e.printStackTrace();
        }
        infoText.setText("Version: " + versionName + "\n" +
                "Developer: Jordan Vale\nEmail: developer@mail.example\n\n\n" +
                "\nAbout Israr Ahmed:\n" +
                "\tIsrar Ahmed ( 26 April 1932 – 14 April 2010; Msc, " +
                "MBBS) was a prominent Pakistani Islamic theologian, philosopher, " +
                "and an Islamic scholar followed particularly in South Asia as well " +
                "as by a number of South Asian Muslims in the Middle East, Western " +
                "Europe, and North America.\nHe was the founder of the Tanzeem-e-Islami " +
                "and an offshoot activist of the rightist Jamaat-e-Islami. Ahmed wrote and " +
                "published 60 books on different aspects of Islam and religion, nine of which " +
                "were translated into English. Prior to that, he was a television personality " +
                "and daily hosted a islamic dars on Peace TV.\n\n" +
                "Disclaimer:\nWe are not affliated with any of the organization within India or outside. " +
                "This App is created to help Muslims for understanding of Holy Quran in the light of Dr " +
                "Israr Ahmed speech.We don't own or claim the content of any lecture speeches given by Dr. " +
                "Israr Ahmed. All rights belong to respective owners. For any issue with the contents, " +
                "please contact us via 'Feedback' option available in the app menu.");
    }
}
