/*
 * Service that places a floating "Back to agent" button over other apps. A tap launches this app's
 * own launcher activity, and a drag moves the button. The button position lives in
 * currentLocation; it is loaded from shared preferences on create, updated when a drag ends, and
 * saved again on destroy. Touch handling splits each gesture into down, move and up steps that
 * share the touch point and the dragging flag.
 */
package com.veltatia.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.veltatia.android.R;

/**
 * Agent quick-launch button.
 * <p>
 * A draggable overlay button that brings the user back to the agent.
 * <p>
 */
public class KioskEscButton extends Service implements View.OnTouchListener {

    protected Button agentButton;

    protected float[] currentLocation;

    protected boolean dragging = false;

    int buttonWidth = -1;

    int buttonHeight = -1;

    int buttonCenterWidthOffset = -1;

    int buttonCenterHeightOffset = -1;

    /**
     * -1 marks that no touch has happened yet, which onTouch_Down uses to measure the button only
     * once.
     */
    float touchX = -1;

    float touchY = -1;

    WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        agentButton = new Button(this);
        agentButton.setText("Back to agent");
        agentButton.setOnTouchListener(this);

        // Get our saved location
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(KioskEscButton.class.getName(), Context.MODE_PRIVATE);

        currentLocation = new float[2];
        currentLocation[0] = sharedPref.getInt(getString(R.string.back_to_agent_stickyX), 0);
        currentLocation[1] = sharedPref.getInt(getString(R.string.back_to_agent_stickyY), 0);

        // TYPE_PHONE draws over other apps. NOT_FOCUSABLE and NOT_TOUCH_MODAL let key input and
        // touches outside the button reach the windows below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        params.x = (int) currentLocation[0];
        params.y = (int) currentLocation[1];
        windowManager.addView(agentButton, params);

        Log.v(KioskEscButton.class.getName(), "KioskEscButton.onCreate()");

    }

    /**
     * Moves the button by removing it and adding it again with new coordinates, and records those
     * coordinates so onDestroy can save them.
     */
    protected void drawButton(int x, int y) {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        params.x = x;
        params.y = y;
        currentLocation[0] = x;
        currentLocation[1] = y;
        windowManager.removeView(agentButton);
        windowManager.addView(agentButton, params);
        agentButton.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (agentButton != null) {
            windowManager.removeView(agentButton);
            agentButton = null;
        }

        // Save our location
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(KioskEscButton.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putInt(getString(R.string.back_to_agent_stickyX), (int) currentLocation[0]);
        editor.putInt(getString(R.string.back_to_agent_stickyY), (int) currentLocation[1]);
        editor.commit();

        Log.v(KioskEscButton.class.getName(), "KioskEscButton.onDestroy()");
    }

    protected boolean onTouch_Down(View view, MotionEvent event) {

        // Width and height are read on the first touch only, when the button has already been laid
        // out. Later size changes are not picked up.
        if (touchX == -1) {
            buttonWidth = agentButton.getWidth();
            buttonHeight = agentButton.getHeight();
            buttonCenterWidthOffset = buttonWidth / 2;
            buttonCenterHeightOffset = buttonHeight / 2;
        }

        touchX = event.getX();
        touchY = event.getY();

        return true;
    }

    protected boolean onTouch_Up(View view, MotionEvent event) {

        if (dragging) {
            dragging = false;
            // Event coordinates are relative to the button, so the finger offset minus half the
            // button size is added. For example, a button at (100, 200), 80 by 40, released at
            // (70, 35) moves to (130, 215).
            drawButton((int) (currentLocation[0] + (event.getX() - buttonCenterWidthOffset)), (int) (currentLocation[1] + (event.getY() - buttonCenterHeightOffset)));
        } else {
            Toast.makeText(this, "Launching agent", Toast.LENGTH_SHORT).show();
            Context context = getApplicationContext();
            Intent intent = new Intent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // A tap without a drag opens this app's launch activity, returning the user to the
            // agent.
            context.startActivity(intent);
        }

        return true;
    }

    protected boolean onTouch_Move(View view, MotionEvent event) {

        // A drag starts once the finger moves more than half the button's width or height from the
        // down point; for an 80-pixel-wide button, that means over 40 pixels horizontally.
        if (Math.abs(touchX - event.getX()) > buttonCenterWidthOffset
                || Math.abs(touchY - event.getY()) > buttonCenterHeightOffset) {
            dragging = true;
        }

        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            ret = onTouch_Down(view, event);
        } else if (action == MotionEvent.ACTION_UP) {
            ret = onTouch_Up(view, event);

        } else if (action == MotionEvent.ACTION_MOVE) {
            ret = onTouch_Move(view, event);

        } else {
            String str = "Unknown MotionEvent: ";
            str += String.valueOf(action);
            Log.v(KioskEscButton.class.getName(), str);
        }

        return ret;
    }
}
