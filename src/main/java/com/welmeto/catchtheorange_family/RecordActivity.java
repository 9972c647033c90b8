/*
 * Shows the best result stored by PlayActivity, read from default SharedPreferences as
 * level;count;score. A no-record message appears when the key is empty or does not split into
 * three fields. The action bar's home arrow acts like back.
 */
package com.welmeto.catchtheorange_family;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class RecordActivity extends AppCompatActivity {

    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        // This layout also uses the id tLevel for its single text view.
        mText = findViewById(R.id.tLevel);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String best = pref.getString(StaticUtils.SettingBest, "");
        String msg;
        if (best.equals("")) {
            msg = getResources().getString(R.string.sNoRecord);
        } else {
            //解析这个记录
            String[] bests = best.split(";");
            if (bests.length == 3) {
                int bestLevel = Integer.parseInt(bests[0]);
                int bestCount = Integer.parseInt(bests[1]);
                long bestScore = Long.parseLong(bests[2]);
                // The level is shown minus one, as in PlayActivity, so a stored 2 reads as 1.
                msg = String.format("%s\n%s: %d-%d\n%s: %d",
                        getResources().getString(R.string.sBestRecord),
                        StaticUtils.textLevel, bestLevel - 1, bestCount,
                        StaticUtils.textScore, bestScore);
            } else {
                msg = getResources().getString(R.string.sNoRecord);
            }
        }
        mText.setText(msg);
        // Enables the up arrow, which onOptionsItemSelected maps to back.
        SetupBackHome();
    }

    private void SetupBackHome() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
