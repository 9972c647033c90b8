/*
 * Drives PlayActivity through Robolectric on the main looper's virtual clock. Each test starts
 * from the launcher, advances time with idle, touches cells with synthetic MotionEvents, and reads
 * the texts, cell colours, dialog and stored preference. The timings used throughout are the ones
 * the game shows here: about 1500 ms before non-orange cells turn gray, 1000 ms between rounds,
 * and 1000 ms from a miss or timeout to the dialog. The helpers share the game field, so startGame
 * must run first in every test.
 */
package com.welmeto.catchtheorange_family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private PlayActivity game;

    /** Starts the game as a user does: the launcher, then its Play button. */
    private void startGame() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.bPlay).performClick();
        // Building from the queued intent keeps the start exactly as the launcher makes it, after
        // its InitStatics has run.
        game = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Runs the main looper for ms, a millisecond at a time: one idleFor stops stepping through
     * delayed tasks while a layout is pending, and runs the rest late.
     */
    private static void idle(long ms) {
        // Runs the tasks already due before stepping, so idle(0) only flushes pending work, as
        // dialogButton needs after a click.
        shadowOf(Looper.getMainLooper()).idle();
        for (long i = 0; i < ms; i++) {
            // With ms at 1500 this makes 1500 one-millisecond steps, each running every task that
            // has come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private GridLayout grid() {
        return game.findViewById(R.id.gridLayout);
    }

    /**
     * Reads the grid on each call because the grid changes with the level: in
     * roundsRaiseScoreAndLevel its child count reaches 9 at level 2-1.
     */
    private List<MyButton> cells(boolean orange) {
        List<MyButton> list = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            MyButton b = (MyButton) grid().getChildAt(i);
            if (b.isOrange() == orange) {
                list.add(b);
            }
        }
        return list;
    }

    private static int colour(View v) {
        // Holds only while the background is a ColorDrawable, so the colour checks depend on cells
        // being painted with plain colours.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** One MotionEvent with a pointer on the centre of each cell. */
    private void touch(MyButton... cells) {
        int n = cells.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // getLeft and the other edges are relative to the grid, which receives the event, so
            // the centre lies in the grid's own coordinates.
            coords[i].x = (cells[i].getLeft() + cells[i].getRight()) / 2f;
            coords[i].y = (cells[i].getTop() + cells[i].getBottom()) / 2f;
        }
        // One pointer goes down with ACTION_DOWN. With more pointers, the event reports the last
        // pointer going down, its index packed above the action; for example, n = 3 gives
        // ACTION_POINTER_DOWN | 2 << ACTION_POINTER_INDEX_SHIFT.
        int action = n == 1 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Down and event time are 0, there is no meta or button state, precision is 1, and device,
        // edge flags, source and flags are 0. All n pointers land in this one event.
        grid().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Waits for the cells to turn gray, then touches every orange with one event. */
    private void winRound() {
        // 1500 ms is the wait after which roundsRaiseScoreAndLevel finds the other cells gray and
        // starts touching.
        idle(1500);
        // Touching every orange at once ends the round with almost all of its time left, which
        // ratingFollowsTheTimeLeft sees rated Perfect.
        touch(cells(true).toArray(new MyButton[0]));
    }

    private AlertDialog dialog() {
        // This is the latest dialog shown anywhere in the test, so after several game ends it is
        // the newest one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private void dialogButton(int which) {
        dialog().getButton(which).performClick();
        // Runs the work the click posted, such as a restart, before the test reads the screen
        // again.
        idle(0);
    }

    /** Touches a cell that is not orange and waits for the dialog. */
    private void fail() {
        // The first non-orange cell, which wrongCellEndsTheGame later finds painted red.
        touch(cells(false).get(0));
        // Gives the game time to show its end dialog after the miss.
        idle(1000);
    }

    /** Wins the first round, then in the second touches one orange if asked and fails. */
    private void failSecondRound(boolean oneOrange) {
        winRound();
        // 1000 ms until the next round loads, then 1500 ms until its cells turn gray, as in
        // winRound.
        idle(1000 + 1500);
        if (oneOrange) {
            // Scoring one cell first gives the failed game a score of 3 instead of 2.
            touch(cells(true).get(0));
        }
        fail();
    }

    private String stored() {
        // Null when the game has never stored a best record.
        return PreferenceManager.getDefaultSharedPreferences(game).getString(StaticUtils.SettingBest, null);
    }

    @Test
    public void roundsRaiseScoreAndLevel() {
        startGame();
        idle(1500);
        for (MyButton b : cells(false)) {
            assertEquals(Color.GRAY, colour(b));
        }
        String time = text(R.id.tTime);
        idle(300);
        // A 300 ms wait must change the countdown shown on screen.
        assertNotEquals(time, text(R.id.tTime));

        List<MyButton> oranges = cells(true);
        touch(oranges.get(0));
        assertEquals("1", text(R.id.tScore));
        // No rating is shown until the round's last orange is caught.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.textGood).getVisibility());
        double left = Double.parseDouble(text(R.id.tTime));
        touch(oranges.get(1));
        assertEquals("2", text(R.id.tScore));
        assertEquals(View.VISIBLE, game.findViewById(R.id.textGood).getVisibility());
        assertEquals("Great", text(R.id.textGood));

        idle(1000);
        assertEquals("Level: 1-2", text(R.id.tLevel));
        assertEquals(String.format("%.2f", left + 1), text(R.id.tTime)); // time left carries over
        winRound();
        assertEquals("4", text(R.id.tScore));

        idle(1000);
        // Two won rounds complete level 1, and level 2-1 brings a larger grid of 9 cells.
        assertEquals(9, grid().getChildCount());
        assertEquals("Level: 2-1", text(R.id.tLevel));
    }

    @Test
    public void wrongCellEndsTheGame() {
        startGame();
        failSecondRound(true);
        assertEquals("Wrong", text(R.id.textGood));
        // The missed cell turns red, and the orange left untouched, at index 1 since index 0 was
        // touched, is revealed in dark orange.
        assertEquals(game.getColor(android.R.color.holo_red_dark), colour(cells(false).get(0)));
        assertEquals(game.getColor(android.R.color.holo_orange_dark), colour(cells(true).get(1)));
        // Score 3 is the two cells of round one plus the one cell touched in round two.
        assertEquals("Level: 1-2\nScore: 3", dialogText(android.R.id.message));

        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Level: 1-1", text(R.id.tLevel));
        // The score field is back to its plain caption after the restart.
        assertEquals("Score", text(R.id.tScore));
        idle(1500);
        fail();
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void countdownEndsTheGame() {
        startGame();
        idle(1500 + 1000);
        // Left untouched, round 1-1 shows its timeout text no later than 1000 ms after the cells
        // turn gray.
        assertEquals("Time's up", text(R.id.textGood));
        idle(1000);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void bestRecordIsKept() {
        startGame();
        idle(1500);
        fail();
        // A loss in round 1-1 stores nothing and shows the tutorial text instead of a record.
        assertEquals(null, stored());
        assertEquals(game.getString(R.string.sTutorial), dialogText(android.R.id.message));

        dialogButton(AlertDialog.BUTTON_POSITIVE);
        failSecondRound(true);
        // Level 1-2 with score 3 is stored as first field 2, round 2, score 3. This is the layout
        // RecordActivityTest shows as "Level: 3-2" for "4;2;150".
        assertEquals("2;2;3", stored());
        assertEquals("New record", dialogText(R.id.alertTitle));

        dialogButton(AlertDialog.BUTTON_POSITIVE);
        failSecondRound(false);
        // The same round with a lower score of 2 is no better, so the stored value stays and the
        // title reads plain Record.
        assertEquals("2;2;3", stored());
        assertEquals("Record", dialogText(R.id.alertTitle));
    }

    @Test
    public void recordComparison() {
        startGame();
        // Written after the game has started, so the value is read only when this game ends.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString(StaticUtils.SettingBest, "2;9").commit();
        failSecondRound(false);
        assertEquals("2;2;2", stored()); // a record of the wrong field count is replaced
        assertEquals("New record", dialogText(R.id.alertTitle));

        // Written while the dialog is still open and before the restart, so the next game compares
        // against it when it ends.
        PreferenceManager.getDefaultSharedPreferences(game).edit().putString(StaticUtils.SettingBest, "2;1;9").commit();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        failSecondRound(false);
        assertEquals("2;2;2", stored()); // a later round beats a higher score
    }

    @Test
    public void ratingFollowsTheTimeLeft() {
        startGame();
        winRound();
        assertEquals("Perfect", text(R.id.textGood));
        // Each rating also sets its own text colour, taken from StaticUtils.
        assertEquals(StaticUtils.ColorPerfect, ((TextView) game.findViewById(R.id.textGood)).getCurrentTextColor());

        idle(1000 + 1500 + 500);
        assertEquals("1.20", text(R.id.tTime)); // of 1.90: 0.63, just under two thirds
        touch(cells(true).toArray(new MyButton[0]));
        assertEquals("Great", text(R.id.textGood));
        assertEquals(StaticUtils.ColorGreat, ((TextView) game.findViewById(R.id.textGood)).getCurrentTextColor());

        idle(1000 + 1500 + 1300);
        assertEquals("0.70", text(R.id.tTime)); // of 2.30: 0.30, just under a third
        touch(cells(true).toArray(new MyButton[0]));
        assertEquals("Good", text(R.id.textGood));
        assertEquals(StaticUtils.ColorGood, ((TextView) game.findViewById(R.id.textGood)).getCurrentTextColor());
    }

    @Test
    public void scoreClimbsToTheTargetFromLevel4() {
        startGame();
        for (int round = 0; round < 2 + 3; round++) {
            winRound();
            idle(1000);
        }
        // Five won rounds, two at level 1 and three at level 2, bring play to level 3-1 with 22
        // points.
        assertEquals("22", text(R.id.tScore));
        assertEquals("Level: 3-1", text(R.id.tLevel));
        idle(1500);
        touch(cells(true).get(0));
        assertEquals("26", text(R.id.tScore)); // 22 + (100 - 22) * 1 / 16
        // Touches every orange, the first one included again, with one event per cell, which
        // closes the round.
        for (MyButton b : cells(true)) {
            touch(b);
        }
        for (int round = 1; round < 4; round++) {
            idle(1000);
            winRound();
        }
        // After three more rounds the score stands at exactly 100, the target in the step formula
        // above.
        assertEquals("100", text(R.id.tScore));
    }
}
