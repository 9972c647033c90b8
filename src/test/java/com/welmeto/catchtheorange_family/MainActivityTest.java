/*
 * Walks the app as a user would. The package's launch intent must resolve to MainActivity, and its
 * Play button must open PlayActivity at level 1-1. Its Record button must open RecordActivity, and
 * the game's home item must finish the game.
 */
package com.welmeto.catchtheorange_family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTheGameAndTheRecordScreen() {
        StaticUtils.textLevel = null; // set again only by the launcher
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        main.findViewById(R.id.bPlay).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the later call after
        // the Record click returns only that newer intent.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        PlayActivity game = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
        // Because textLevel was cleared above, this text shows that the launcher's InitStatics ran
        // before the game read it.
        assertEquals("Level: 1-1", ((TextView) game.findViewById(R.id.tLevel)).getText().toString());

        main.findViewById(R.id.bRecord).performClick();
        Intent record = shadowOf(main).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());

        // android.R.id.home is the action bar's up item, and handling it must finish the game
        // activity.
        game.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(game.isFinishing());
    }
}
