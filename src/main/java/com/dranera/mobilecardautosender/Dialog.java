/*
 * Shows a yes/no alert about sending the card link to the number in the launching intent, and
 * texts that number when the user agrees. The "call_end" extra only adds a prefix to the question.
 * The send button reads three preferences, joins them into one text and sends it as a multipart
 * SMS. Every way of closing the alert finishes the activity.
 */
package com.dranera.mobilecardautosender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.Toast;

/**
 * Asks whether to send the card link to "number" by SMS; opened when a call ends and from the in-call widget.
 */
public class Dialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String number = getIntent().getStringExtra("number");
        String message = "לשלוח את הכרטיס אל " + number + "?";
        // The default is false, so a missing extra gives the shorter question; WidgetService
        // passes false.
        if (getIntent().getBooleanExtra("call_end", false))
            message = "השיחה הסתיימה. " + message;

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("שלח", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Dialog.this);
                        String text = settings.getString("missed_call_text", "");
                        String host = settings.getString("host_url", "https://www.cardsite.example/");
                        text = text + "\n" + host + settings.getString("card_url", "");

                        SmsManager smsMgr = SmsManager.getDefault();
                        // The two null intents mean no sent or delivery callbacks, so the toast
                        // below only reports that the send was requested.
                        smsMgr.sendMultipartTextMessage(number, null, smsMgr.divideMessage(text), null, null);
                        Toast.makeText(Dialog.this, "ההודעה נשלחה", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("ביטול", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // This fires after either button and after back or an outside tap, so the
                        // activity never stays open behind a closed alert.
                        finish();
                    }
                })
                .show();
    }
}
