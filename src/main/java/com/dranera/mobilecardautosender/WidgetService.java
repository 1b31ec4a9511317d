/*
 * Keeps one floating button over other apps while a call is active and opens Dialog for the call's
 * number when it is tapped. Each start command stores the newest number, but only the first one
 * builds and attaches the button. Stopping the service removes the button from the window.
 */
package com.dranera.mobilecardautosender;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

/**
 * The in-call widget: a floating button over the call screen that opens Dialog for the call's number.
 */
public class WidgetService extends Service {

    private WindowManager windowManager;
    private Button button;
    /**
     * This is read at click time, so a later start with another number changes where the card
     * goes.
     */
    private String number;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        number = intent.getStringExtra("number");
        // This guard keeps repeated starts from stacking a second overlay; the test expects
        // exactly one window.
        if (button != null)
            return START_NOT_STICKY;

        button = new Button(this);
        button.setText("שלח כרטיס");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toDialog = new Intent(WidgetService.this, Dialog.class);
                // A service is not an activity context, so starting an activity from it needs a
                // new task.
                toDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                toDialog.putExtra("number", number);
                toDialog.putExtra("call_end", false);
                startActivity(toDialog);
            }
        });

        // TYPE_PHONE draws over the call screen, which needs the overlay permission
        // SettingsActivity asks for. FLAG_NOT_FOCUSABLE leaves key focus with the windows behind.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(button, params);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The button stays null if no start command ran, and then windowManager was never set
        // either.
        if (button != null)
            windowManager.removeView(button);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
