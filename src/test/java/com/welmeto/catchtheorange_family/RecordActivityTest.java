/*
 * Checks the record screen's text for three cases of the stored best value: nothing stored, a
 * well-formed three-field value, and a value with the wrong number of fields.
 */
package com.welmeto.catchtheorange_family;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {

    private String shown(String stored) {
        Context context = RuntimeEnvironment.getApplication();
        // RecordActivity is started here without the launcher, so the shared statics are set up
        // first by hand.
        StaticUtils.InitStatics(context);
        if (stored != null) {
            // commit writes synchronously, so the value is in place before setupActivity builds
            // the screen that reads it.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(StaticUtils.SettingBest, stored).commit();
        }
        RecordActivity activity = Robolectric.setupActivity(RecordActivity.class);
        return ((TextView) activity.findViewById(R.id.tLevel)).getText().toString();
    }

    @Test
    public void showsNoRecordWhenNothingIsStored() {
        assertEquals("No record yet", shown(null));
    }

    @Test
    public void showsTheStoredRecord() {
        // The first field is shown one lower, so 4 becomes level 3, while round 2 and score 150
        // are shown as stored.
        assertEquals("Best record\nLevel: 3-2\nScore: 150", shown("4;2;150"));
    }

    @Test
    public void showsNoRecordForAWrongFieldCount() {
        assertEquals("No record yet", shown("4;2"));
    }
}
