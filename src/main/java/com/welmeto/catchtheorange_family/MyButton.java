/*
 * Models one grid cell that shows gray while hidden and its assigned color once revealed. The
 * activity passes touches in through PassTouch instead of the button handling clicks itself. Each
 * cell takes only its first touch, and only while armed. A touch reports onRight for an orange
 * cell and onError for any other color, through one listener shared by all instances. setColor
 * must run before the cell is revealed.
 */
package com.welmeto.catchtheorange_family;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

public class MyButton extends Button {
    /**
     * Static, so every instance reports to the listener set last through setListener.
     */
    private static onMyClickListener mListener;
    /**
     * isSelected latches on the first accepted touch. isError makes every later reveal paint the
     * cell red instead of its color.
     */
    private boolean isSelected, isError;
    private PlayActivity.ColorSet mColor;
    /**
     * True from setShow(false) until setShow(true); PassTouch ignores touches while it is false.
     */
    private boolean isStart;

    public MyButton(Context context) {
        super(context);
        Init(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    public interface onMyClickListener {
        void onRight();

        void onError();
    }

    public static void setListener(onMyClickListener listener) {
        mListener = listener;
    }


    private void Init(Context context) {
        // Not clickable, so touches reach the cell only through PassTouch, called from the grid's
        // touch listener.
        setClickable(false);
        setBackgroundColor(Color.GRAY);
        isSelected = false;
        isStart = false;
    }

    private void ShowColor() {
        // mColor must be set through setColor first; a switch on a null enum throws
        // NullPointerException.
        switch (mColor) {
            case Orange:
                setBackgroundResource(android.R.color.holo_orange_dark);
                break;
            case White:
                setBackgroundResource(android.R.color.white);
                break;
            case Black:
                setBackgroundResource(android.R.color.black);
                break;
        }
    }

    /**
     * true reveals the cell and disarms it; false hides it behind gray and arms it for touches.
     */
    public void setShow(boolean show) {
        if (show) {
            Stop();
            if (isError) {
                setBackgroundResource(android.R.color.holo_red_dark);
            } else {
                ShowColor();
            }
        } else {
            setBackgroundColor(Color.GRAY);
            if (!isStart) {
                Start();
            }
        }
    }

    private void Start() {
        isStart = true;
    }

    private void Stop() {
        isStart = false;
    }

    public void PassTouch() {
        if (isStart && !isSelected) {
            isSelected = true;
            if (mColor != PlayActivity.ColorSet.Orange) {
                isError = true;
                if (mListener != null) {
                    mListener.onError();
                }
            } else {
                if (mListener != null) {
                    mListener.onRight();
                }
                // Only a correct orange touch reveals the cell during play; a wrong touch stays
                // gray until setShow(true) paints it red.
                ShowColor();
            }
        }
    }

    public boolean isOrange() {
        return mColor == PlayActivity.ColorSet.Orange;
    }

    public void setColor(PlayActivity.ColorSet color) {
        mColor = color;
    }
}
