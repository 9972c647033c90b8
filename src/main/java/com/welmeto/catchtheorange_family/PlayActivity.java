/*
 * Runs one game on a square grid of MyButton cells. Each round builds an N×N grid with N orange
 * cells, reveals it, hides it, then lets the player touch cells. Touches on the grid are mapped by
 * coordinates to cells, which call back onRight or onError. Handler runnables step through the
 * phases Prepare, Wait, DoStart and then Prepare again after a win. A CountDownTimer ends the game
 * when time runs out. Gameover compares the result with the best record kept in default
 * SharedPreferences and shows a result dialog after a delay; its retry button calls Restart.
 */
package com.welmeto.catchtheorange_family;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlayActivity extends AppCompatActivity implements MyButton.onMyClickListener
{
    private final static int Rectdiff = 4;//色块边缘预留的不可点击空间比例
    /**
     * Phase delay: Wait runs 2 * timeStep = 1000 ms after Prepare, and DoStart runs 500 ms after
     * that.
     */
    private final static long timeStep = 500;
    private final static long timeStart = 1000;
    private final static long timeIncr = 100;
    /**
     * Both the timer interval and the amount taken from mRemainTicks on each tick.
     */
    private final static long tickCountDown = 100;
    public enum ColorSet {
        Black,
        White,
        Orange
    }

    /**
     * Round length in ms. It grows by timeIncr at each new level and is reset to timeStart by
     * Restart.
     */
    private long timeRound = timeStart;
    private long mTotalTicks;//每轮时间
    private long mRemainTicks;//剩余时间


    private ActionBar actionbar;
    private TextView textLevel, textTime, textScore;
    private GridLayout mGridLayout;
    private TextView mTextGood;

    /**
     * Built on the thread that creates the activity, so every posted runnable runs on the UI
     * thread.
     */
    private Handler handler = new Handler();

    //动态数据
    private int mLevel;
    /**
     * Round number within the current level; it is 1-based once Prepare has incremented it.
     */
    private int mCount;
    /**
     * Correct touches in the current round, reset by DoStart.
     */
    private int mRight;


    private long mScore;
    /**
     * Score at the start of the current level and the score reached at its last correct touch.
     * Both are used by AddScore from mLevel 4 on.
     */
    private long mScoreBase;
    private long mScoreTarget;

    /**
     * Pixel inset around non-orange cells. It is recomputed in ResizeR only when the grid already
     * has a size.
     */
    private static int rectShift = 1;
    private CountDownTimer mCountDownTimer;

    /**
     * True only between DoStart and the end of the round; touches are ignored while it is false.
     */
    private static volatile boolean isPlaying = false;
    /**
     * Saved by Gameover for runnableResult, which shows the dialog later.
     */
    private String mDialogMsg;
    private boolean mDialogIsNewRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        SetupBackHome();

        textLevel = findViewById(R.id.tLevel);
        textTime = findViewById(R.id.tTime);
        textScore = findViewById(R.id.tScore);
        mGridLayout = findViewById(R.id.gridLayout);
        mTextGood = findViewById(R.id.textGood);
        // Routes the callbacks of every cell to this activity.
        MyButton.setListener(this);

        Restart();
        mGridLayout.setOnTouchListener(mTouchListener);

    }



    private void SetupBackHome() {
        actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * mCount = 0 and mLevel = 2, so Prepare's increment gives round 1 of level 2 without a level
     * change. mRemainTicks = 0, so the first round lasts exactly timeStart.
     */
    private void Restart() {
        mScore = 0;
        ClearHandler();
        mCount = 0;
        mLevel = 2;
        timeRound = timeStart;
        mTotalTicks = timeRound;
        mRemainTicks = 0;
        Prepare();
        // Shows the score label instead of a number until the first correct touch.
        textScore.setText(getResources().getString(R.string.sScore));
    }

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returns true even when ignoring the event, so the grid keeps receiving the later
            // events of the gesture.
            if (isPlaying) {
                // Every event, including moves, tests all pointers. Repeated hits on the same cell
                // are dropped by MyButton.
                int num = motionEvent.getPointerCount();
                if (num > 1) {
                    for (int i = 0; i < num; i++) {
                        int x = (int) motionEvent.getX(i);
                        int y = (int) motionEvent.getY(i);
                        TestPosition(x, y);
                    }
                } else {
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();
                    TestPosition(x, y);
                }
            }
            return true;
        }
    };

    /**
     * Coordinates are relative to the grid, as are the children's bounds. The first cell that
     * contains the point gets the touch. Orange cells use their full bounds, and other cells are
     * shrunk by rectShift, so a touch near a border favors the orange cell.
     */
    private void TestPosition(int x, int y) {
        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            View current = mGridLayout.getChildAt(i);
            if (current instanceof MyButton) {
                MyButton b = (MyButton) current;
                if (b.isOrange()) {
                    if (isPointWithinSelected(x, y, b.getLeft(), b.getRight(), b.getTop(), b.getBottom())) {
                        b.PassTouch();
                        return;
                    }
                } else {
                    if (isPointWithin(x, y, b.getLeft(), b.getRight(), b.getTop(), b.getBottom())) {
                        b.PassTouch();
                        return;
                    }
                }

            }
        }
    }

    //判断指定的触摸点(x,y)是否处于Rect(x1,x2,y1,y2)指定的区域内
    boolean isPointWithin(int x, int y, int x1, int x2, int y1, int y2) {
        //这里的x,y 是 方块的边缘位置，所以要左右留有shift的空隙不能点击，而橙色方块则只要点中就可以
        return (x < x2 - rectShift && x > x1 + rectShift && y < y2 - rectShift && y > y1 + rectShift);
    }

    /**
     * Strict comparisons leave the edge pixels themselves outside.
     */
    boolean isPointWithinSelected(int x, int y, int x1, int x2, int y1, int y2) {
        return (x < x2 && x > x1 && y < y2 && y > y1);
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

    /**
     * Drops every pending phase runnable; the countdown timer is cancelled separately.
     */
    private void ClearHandler() {
        handler.removeCallbacks(runnableStart);
        handler.removeCallbacks(runnableTimeout);
        handler.removeCallbacks(runnableGood);
        handler.removeCallbacks(runnableWait);
        handler.removeCallbacks(runnableResult);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Prepare already ran in onCreate through Restart, so the timer exists here.
        mCountDownTimer.cancel();
        ClearHandler();
        super.onDestroy();
    }


    /**
     * Kept in fields so the same instances can be removed with removeCallbacks.
     */
    private Runnable runnableStart = new Runnable() {
        @Override
        public void run() {
            DoStart();
        }
    };
    private Runnable runnableWait = new Runnable() {
        @Override
        public void run() {
            Wait();
        }
    };

    private Runnable runnableResult = new Runnable() {
        @Override
        public void run() {
            ShowDialog(mDialogIsNewRecord, mDialogMsg);
        }
    };

    private Runnable runnableGood = new Runnable() {
        @Override
        public void run() {
            Prepare();
        }
    };

    private Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            Gameover(true);
        }
    };

    /**
     * One round runs as Prepare, then Wait after 2 * timeStep, then DoStart after timeStep more. A
     * level lasts mLevel rounds; after that the level rises and the time grows by 100 ms.
     */
    private void Prepare() {
        isPlaying = false;

        // At level 2, rounds 1 and 2 play. The third call makes mCount 3 > 2, which gives mLevel
        // 3, mCount 1 and timeRound 1100.
        if (++mCount > mLevel) {
            mLevel++;
            mCount = 1;
            timeRound += timeIncr;
            if (mLevel > 3) {
                mScoreBase = mScore;
                // Level 4 targets 10^2 = 100 and level 5 targets 1000.
                mScoreTarget = (long) Math.pow(10, mLevel - 2);
            }
        }
        // Unused time carries over. For example, 300 left plus a timeRound of 1200 gives a 1500 ms
        // round.
        mTotalTicks = mRemainTicks + timeRound;
        mRemainTicks = mTotalTicks;

        Log("setup timer: " + mTotalTicks + "," + mRemainTicks);

        // A fresh timer each round. DoStart starts it, and CheckGame or Gameover cancels it.
        mCountDownTimer = new CountDownTimer(mTotalTicks, tickCountDown) {
            @Override
            public void onTick(long l) {
                // Subtracts a fixed step rather than reading the given remaining time, so the
                // shown time follows the count of callbacks.
                mRemainTicks -= tickCountDown;
                UpdateTime();
            }

            @Override
            public void onFinish() {
                mRemainTicks -= tickCountDown;
                UpdateTime();
                Gameover(true);
            }
        };

        mTextGood.setVisibility(View.INVISIBLE);

        ResizeR(mLevel);

        // Remove before posting so that only one Wait is ever pending.
        handler.removeCallbacks(runnableWait);
        handler.postDelayed(runnableWait, timeStep * 2);

        UpdateLevel();
        UpdateTime();
    }

    private void UpdateTime() {
        if (textTime != null) {
            // Milliseconds to seconds with two decimals, so 1500 shows as 1.50 in the default
            // locale's number format.
            textTime.setText(String.format("%.2f", mRemainTicks / 1000.0));
        }
    }

    private void UpdateLevel() {
        if (textLevel != null) {
            // mLevel 2, round 1 is shown as 1-1.
            textLevel.setText(String.format("%s: %d-%d", StaticUtils.textLevel, mLevel - 1, mCount));
        }
    }

    private void UpdateScore() {
        if (textScore != null) {
            textScore.setText(String.valueOf(mScore));
        }
    }

    /**
     * Reveals every cell and schedules DoStart timeStep later, so the colors stay visible for 500
     * ms.
     */
    private void Wait() {
        handler.removeCallbacks(runnableStart);
        handler.postDelayed(runnableStart, timeStep);

        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            // The cast relies on ResizeR adding only MyButton children.
            MyButton b = (MyButton) mGridLayout.getChildAt(i);
            if (b != null) {
                b.setShow(true);
            }
        }

    }

    /**
     * Hides and arms every cell, then opens input and starts the clock.
     */
    private void DoStart() {
        mRight = 0;
        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            MyButton b = (MyButton) mGridLayout.getChildAt(i);
            if (b != null) {
                b.setShow(false);
            }
        }
        isPlaying = true;
        mCountDownTimer.start();
    }

    private void CheckGame() {
        // The round is won once mLevel cells, the number of orange cells, have been hit.
        if (++mRight >= mLevel) {
            isPlaying = false;

            mCountDownTimer.cancel();
            handler.removeCallbacks(runnableTimeout);

            // Share of the round's time left. For example, 900 of 1500 ms gives 0.6, which selects
            // sGood2.
            double ratio = (double) mRemainTicks / mTotalTicks;
            if (ratio < 0.333) {
                mTextGood.setText(getResources().getString(R.string.sGood1));
                mTextGood.setTextColor(StaticUtils.ColorGood);
            } else if (ratio < 0.666) {
                mTextGood.setText(getResources().getString(R.string.sGood2));
                mTextGood.setTextColor(StaticUtils.ColorGreat);
            } else {
                mTextGood.setText(getResources().getString(R.string.sGood3));
                mTextGood.setTextColor(StaticUtils.ColorPerfect);
            }

            mTextGood.setVisibility(View.VISIBLE);

            // The next round begins after timeStart ms, and Prepare adds the unused mRemainTicks
            // to it.
            handler.postDelayed(runnableGood, timeStart);
        }
    }

    private boolean lastErrTimeout = false;

    /**
     * Called from the timer's finish with true, and from a wrong cell with false.
     */
    private void Gameover(boolean isTimeup) {
        mCountDownTimer.cancel();

        handler.removeCallbacks(runnableGood);
        handler.removeCallbacks(runnableWait);
        handler.removeCallbacks(runnableTimeout);
        handler.removeCallbacks(runnableStart);

        for (int i = 0; i < mGridLayout.getChildCount(); i++) {
            MyButton b = (MyButton) mGridLayout.getChildAt(i);
            if (b != null) {
                // Reveals the whole grid; a wrongly touched cell shows red.
                b.setShow(true);
            }
        }


        if (isTimeup) {
            mTextGood.setText(getResources().getString(R.string.sTimesup));
        } else {
            mTextGood.setText(getResources().getString(R.string.sFault));
        }
        lastErrTimeout = isTimeup;
        mTextGood.setTextColor(StaticUtils.ColorTimeout);
        mTextGood.setVisibility(View.VISIBLE);

        //判断是否新记录
        boolean newRecord = false;
        boolean isNoaction = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String best = pref.getString(StaticUtils.SettingBest, "");
        // No stored record yet.
        if (best.equals("")) {
            if (mLevel == 2) {
                // mCount > 1 at level 2 means at least the first round was won.
                if (mCount > 1) {
                    newRecord = true; //已通过第一轮
                } else {
                    isNoaction = true;//第一轮即失败
                }
            } else if (mLevel > 2) {
                newRecord = true;
            }
        } else {
            //解析这个记录
            String[] bests = best.split(";");
            if (bests.length == 3) {
                int bestLevel = Integer.parseInt(bests[0]);
                int bestCount = Integer.parseInt(bests[1]);
                long bestScore = Long.parseLong(bests[2]);
                if (mLevel > bestLevel) {
                    newRecord = true;
                } else if (mLevel == bestLevel) {
                    if (mCount > bestCount) {
                        newRecord = true;
                    } else if (bestCount == mCount && bestScore < mScore) {
                        newRecord = true;
                    }
                }
            } else {
                newRecord = true;//数据错误帮其覆盖
            }

            // Losing in the very first round is treated as no play, and the tutorial text replaces
            // the result.
            if (mLevel == 2 && mCount == 1) {
                isNoaction = true;
            }
        }

        if (newRecord) {
            SharedPreferences.Editor editor = pref.edit();
            // Saved as level;count;score. This form is split on ';' here and in RecordActivity.
            editor.putString(StaticUtils.SettingBest, mLevel + ";" + mCount + ";" + mScore);
            editor.apply();
        }

        String msg = String.format("%s: %d-%d\n%s: %d",
                StaticUtils.textLevel, mLevel - 1, mCount, StaticUtils.textScore, mScore);
        if (isNoaction) {
            msg = getResources().getString(R.string.sTutorial);
            newRecord = false;
        }

        mDialogMsg = msg;
        mDialogIsNewRecord = newRecord;

        handler.removeCallbacks(runnableResult);
        // Delayed 2 * timeStep = 1000 ms so the revealed grid can be seen first.
        handler.postDelayed(runnableResult, timeStep * 2);
    }

    /**
     * Builds mLevel * mLevel cells: mLevel orange, then half of the rest white and the remainder
     * black. Level 3 gives 3 orange, 3 white, 3 black. Level 4 gives 4 orange, 6 white, 6 black.
     */
    private void ResizeR(int level) {
        mLevel = level;
        mGridLayout.removeAllViews();
        mGridLayout.setRowCount(mLevel);
        mGridLayout.setColumnCount(mLevel);

        //产生对应的数据结构
        List<ColorSet> list = new ArrayList<ColorSet>();
        int count;
        for (count = 0; count < mLevel; count++) {
            list.add(ColorSet.Orange);
        }
        int remains = (mLevel * mLevel - count) / 2;
        for (int i = 0; i < remains; i++) {
            list.add(ColorSet.White);
        }
        count += remains;
        for (; count < mLevel * mLevel; count++) {
            list.add(ColorSet.Black);
        }

        Random random = new Random();
        for (int i = 0; i < mLevel; i++) {
            for (int j = 0; j < mLevel; j++) {
                MyButton b = new MyButton(this);

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                // Zero size with weight 1 on both specs lets the cells share the grid equally.
                params.width = 0;
                params.height = 0;
                params.columnSpec = GridLayout.spec(j, 1f);
                params.rowSpec = GridLayout.spec(i, 1f);

                params.setMargins(1, 1, 1, 1);

                b.setLayoutParams(params);

                // Drawing an index and removing it places every prepared color exactly once in
                // random order.
                int colorIndex = random.nextInt(list.size());
                b.setColor(list.get(colorIndex));

                list.remove(colorIndex);//移出刚使用的颜色

                mGridLayout.addView(b);
            }
        }

        //按方块大小计算边缘不可点击的空隙，减少误操作
        int w = mGridLayout.getWidth();
        int h = mGridLayout.getHeight();
        if (w > 0 && h > 0) {
            // For an 800 × 1000 grid at level 4: 800 / 4 / 4 = 50 px inset. It never goes below 1.
            rectShift = ((w > h) ? h : w) / mLevel / Rectdiff;
            if (rectShift < 1) {
                rectShift = 1;
            }
            Log("shift " + rectShift);
        }
    }

    @Override
    public void onError() {
        Gameover(false);
    }

    @Override
    public void onRight() {
        // AddScore runs before CheckGame increments mRight, so it sees the count of earlier hits
        // this round.
        AddScore();
        CheckGame();
    }

    /**
     * Level 2 gives 1 point and level 3 gives 2 points per touch. Later levels move from
     * mScoreBase toward mScoreTarget in mLevel² steps. At level 4, round 1, first hit: index 1
     * gives base + (100 - base) / 16. The last hit of the level, round 4 with mRight 3, gives
     * index 16, which reaches 100 exactly.
     */
    private synchronized void AddScore() {
        if (mLevel == 2) {
            mScore += 1;
        } else if (mLevel == 3) {
            mScore += 2;
        } else {
            //指数增长，每级的得分从上一级的得分逐步接近本级目标
            mScore = mScoreBase + (mScoreTarget - mScoreBase) * ((mCount - 1) * mLevel + mRight + 1) / mLevel / mLevel;
        }
        UpdateScore();
    }

    private void ShowDialog(boolean newRecord, String msg) {
        try {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(PlayActivity.this)
                    ;


            if (newRecord) {
                builder.setTitle(getResources().getString(R.string.sNewRecord));
            } else {
                builder.setTitle(getResources().getString(R.string.sRecord));
            }
            builder.setMessage(msg);
            // 设置反面按键文字及按键事件
            builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Posted so that leaving the activity happens after the click callback
                            // returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            });
                        }
                    });

            // 设置正面按键文字及按键事件
            builder.setPositiveButton(getResources().getString(R.string.sTryAgain),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts a new game from level 2 on the same activity.
                            Restart();
                        }
                    });
            // 创建并显示对话框
            builder.show();
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is passed to Log and not rethrown.
            Log(ex.toString());
        }


    }

    private static void Log(String tmp) {
        StaticUtils.Log(tmp);
    }
}
