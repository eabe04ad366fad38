/*
 * Runs the help screen. It hides the manufacturer section when no manufacturer-specific settings
 * intent exists, and hides the battery and trouble sections below Android 6.0. A hint opens the
 * settings screen. Opening with the "TROUBLE" extra scrolls to the trouble section. Both back and
 * the home button go to MainActivity with a right-slide transition.
 */
package de.dravitra.nerdalarm;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import de.dravitra.nerdalarm.utilities.alerts.ManufactorUtil;

public class HelpActivity extends AppCompatActivity {

    private static final String TAG = "HelpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        checkForManufactors();
        checkForAndroidVersion();

        // Open Settings
        TextView tvSettings = (TextView) findViewById(R.id.tv_settings_hint);
        tvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Only an intent with the "TROUBLE" extra set to true triggers the scroll; the default is
        // false.
        if (getIntent().getBooleanExtra("TROUBLE", false)) {
            scrollToView();
        }
    }

    /**
     * Scrolls the trouble section into view.
     */
    private void scrollToView() {
        final ScrollView sView = (ScrollView) findViewById(R.id.scrollview);
        final TextView t = (TextView) findViewById(R.id.troubleview);

        // Posting waits until after the layout pass, so t.getTop() returns the laid-out position.
        sView.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator an = ObjectAnimator.ofInt(sView, "scrollY", t.getTop());
                // The scroll starts after an 800 ms delay and runs for 1000 ms.
                an.setStartDelay(800);
                an.setDuration(1000);
                an.start();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Back always opens MainActivity rather than just leaving the screen. The transition
        // override comes after finish so that it applies to leaving this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_right_out, R.anim.slide_right_in);
                super.onBackPressed();
                break;
            default:
                break;
        }

        // Returns true for every item, so every item counts as handled.
        return true;
    }

    private void checkForManufactors() {
        Intent intent = ManufactorUtil.getManufactor(this);
        Button manufactor_button = (Button) findViewById(R.id.manufactor_button);
        TextView manufactor_summary = (TextView) findViewById(R.id.manufactor_summary);
        // A null intent means there is no manufacturer-specific target, so the button and its
        // summary are hidden.
        if (intent == null) {
            manufactor_button.setVisibility(View.GONE);
            manufactor_summary.setVisibility(View.GONE);
        }
    }

    private void checkForAndroidVersion() {
        // Below Android 6.0 (M), the battery button and the trouble title and summary are hidden.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            Button battery_button = (Button) findViewById(R.id.battery_button);
            battery_button.setVisibility(View.GONE);
            TextView troubleText = (TextView) findViewById(R.id.troubleview);
            troubleText.setVisibility(View.GONE);
            TextView troubleSummary = (TextView) findViewById(R.id.trouble_summary);
            troubleSummary.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void battery_onClick(View view) {
        // One click handler serves both buttons, branching on the view id. The battery settings
        // action belongs to API 23, and this branch is reached only on M or later because the
        // button is hidden below that.
        switch (view.getId()) {
            case R.id.battery_button:
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                startActivity(intent);
                break;
            case R.id.manufactor_button:
                Intent manufactor = ManufactorUtil.getManufactor(this);
                // The intent is looked up again at click time, and nothing starts if none comes
                // back.
                if (manufactor != null)
                    startActivity(manufactor);
                break;
        }
    }
}
