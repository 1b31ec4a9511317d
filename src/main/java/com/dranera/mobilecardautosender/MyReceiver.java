/*
 * Tracks phone calls from phone-state and outgoing-call broadcasts and reacts when they start, end
 * or are missed. onReceive turns each broadcast into a TelephonyManager state and passes it to
 * onCallStateChanged. That method compares the new state with the one kept in static fields and
 * calls the matching start, end or missed-call handler. The handlers start or stop WidgetService,
 * open the Dialog activity after an answered or outgoing call, or text a missed caller a message
 * plus card link; boolean preferences turn each action on. Per-number send dates stored in the
 * default SharedPreferences allow at most one SMS per number every 28 days.
 */
package com.dranera.mobilecardautosender;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyReceiver extends BroadcastReceiver {

    /**
     * These fields are static so the state, start time, direction and number carry over from one
     * onReceive call to the next, even when each broadcast gets a new receiver instance; they last
     * only as long as the process.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    /**
     * Set by the outgoing-call broadcast or by the ringing state. Every end and missed-call
     * handler reads it, so it holds the number of the most recent call.
     */
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An outgoing call only records its number here; the OFFHOOK phone-state broadcast that
        // follows is what starts outgoing-call handling.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        }
        else if (intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
            // Only broadcasts that carry the incoming-number extra reach this branch; any other
            // phone-state broadcast is ignored.
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unrecognised state string leaves CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if(stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            // number may be null here; onCallStateChanged keeps it only when the state is RINGING.
            onCallStateChanged(context, state, number);
        }
    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start){
        // The preference defaults to false, so the widget stays hidden until the user enables it.
        boolean show = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("while_calls",false);
        if(!show)
            return;

        // The service receives the caller's number; for outgoing calls this is the number saved
        // from the NEW_OUTGOING_CALL broadcast.
        Intent i = new Intent(ctx,WidgetService.class);
        i.putExtra("number",number);
        ctx.startService(i);
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start){
        boolean show = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("while_calls",false);
        if(!show)
            return;

        Intent i = new Intent(ctx,WidgetService.class);
        i.putExtra("number",number);
        ctx.startService(i);
    }

    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end){
        // The service is stopped before the preference check, so a widget shown during the call
        // goes away even when end-of-call dialogs are off. stopService chooses the service by
        // component, so the number extra has no effect on it.
        Intent i = new Intent(ctx,WidgetService.class);
        i.putExtra("number",number);
        ctx.stopService(i);

        boolean requestThankYou = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("end_calls", false);
        if(!requestThankYou)
            return;

        // Without a number, the handler waits two seconds and then reads the newest call-log
        // entry, giving the log time to record the call that just ended.
        if(number == null){
            Toast.makeText(ctx, "MobileCard Auto Sender : משיג מספר טלפון...", Toast.LENGTH_SHORT).show();
            // excuted after 2 sec
            Handler handler = new Handler();
            // A Handler built with no arguments uses the current thread's looper. onReceive runs
            // on the main thread, so the delayed runnable also runs there.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String phoneNumber = getLastCallNumber(ctx);
                    if (phoneNumber != null) {
                        Intent toDialog = new Intent(ctx, Dialog.class);
                        // This flag is required because ctx is not an Activity and the dialog has
                        // no existing task to join.
                        toDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        toDialog.putExtra("number",phoneNumber);
                        toDialog.putExtra("call_end",true);

                        ctx.startActivity(toDialog);
                    } else {
                        Toast.makeText(ctx, "תקלה בהשגת המספר MobileCard Auto Sender", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 2000);
        } else {
            Intent toDialog = new Intent(ctx, Dialog.class);
            toDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            toDialog.putExtra("number", number);
            toDialog.putExtra("call_end", true);

            ctx.startActivity(toDialog);
        }
    }

    /**
     * Follows the same steps as onIncomingCallEnded: stop the widget, check end_calls, then open
     * the dialog, going through the call log if the number is null.
     */
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end){
        Intent i = new Intent(ctx,WidgetService.class);
        i.putExtra("number",number);
        ctx.stopService(i);

        boolean requestThankYou = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("end_calls", false);
        if(!requestThankYou)
            return;

        if(number == null){
            Toast.makeText(ctx, "MobileCard Auto Sender : משיג מספר טלפון...", Toast.LENGTH_SHORT).show();
            // excuted after 2 sec
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String phoneNumber = getLastCallNumber(ctx);
                    if (phoneNumber != null) {
                        Intent toDialog = new Intent(ctx, Dialog.class);
                        toDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        toDialog.putExtra("number",phoneNumber);
                        toDialog.putExtra("call_end",true);

                        ctx.startActivity(toDialog);
                    } else {
                        Toast.makeText(ctx, "תקלה בהשגת המספר MobileCard Auto Sender", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 2000);
        } else {
            Intent toDialog = new Intent(ctx, Dialog.class);
            toDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            toDialog.putExtra("number", number);
            toDialog.putExtra("call_end", true);

            ctx.startActivity(toDialog);
        }
    }

    protected void onMissedCall(Context ctx, String number, Date start){
        Intent i = new Intent(ctx,WidgetService.class);
        i.putExtra("number",number);
        ctx.stopService(i);

        // Every return before sendSms still leaves the widget service stopped by the lines above.
        boolean sendMissed = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("missed_calls",false);
        if(!sendMissed)
            return;
        // Null numbers and numbers with any of these five prefixes are never texted. For example,
        // "031234567" returns here while "0521234567" continues. Because of the null check,
        // sendSms receives only a non-null number from this method.
        if(number == null ||
                (number.startsWith("08") || number.startsWith("07")
                || number.startsWith("02") || number.startsWith("03") || number.startsWith("04"))) // landline
            return;

        // sendCardTo selects who is texted: 2 means every caller, 0 only numbers not found in
        // contacts, and 1 only numbers found there. Any other value sends nothing, and the contact
        // lookup runs only for values other than 2.
        int filter = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("sendCardTo", 0);
        if(filter == 2){
            sendSms(ctx, number, start);
        }else {
            boolean contactExists = contactExists(ctx, number);
            if (filter == 0 && !contactExists) {
                sendSms(ctx, number, start);
            } else if (filter == 1 && contactExists) {
                sendSms(ctx, number, start);
            }
        }
    }

    /**
     * Sends only when shouldSendSMS allows it, and that check records the send date before the
     * message goes out. A null number repeats the two-second call-log lookup used by the call-end
     * handlers.
     */
    private void sendSms(Context ctx, String number, Date start){

        if(number == null){
            Toast.makeText(ctx, "משיג מספר טלפון...", Toast.LENGTH_SHORT).show();
            // excuted after 2 sec
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    String phoneNumber = getLastCallNumber(ctx);
                    if (phoneNumber != null) {

                        if (shouldSendSMS(ctx, phoneNumber, start)) {

                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                            String text = settings.getString("missed_call_text", "");
                            String host = settings.getString("host_url", "https://www.cardsite.example/");
                            String card_url = settings.getString("card_url", "");
                            card_url = host + card_url;
                            text = text + "\n" + card_url;

                            SmsManager smsMgr = SmsManager.getDefault();
                            // divideMessage splits text that is too long for one SMS into parts,
                            // and the multipart send delivers them as one message. The null
                            // intents mean no sent or delivery callbacks.
                            ArrayList<String> parts = smsMgr.divideMessage(text);
                            smsMgr.sendMultipartTextMessage(phoneNumber, null, parts, null, null);

                            Toast.makeText(ctx, "ההודעה נשלחה", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ctx, "תקלה בהשגת המספר MobileCard Auto Sender", Toast.LENGTH_SHORT).show();
                    }
                }
            }, 2000);
        } else {
            if (shouldSendSMS(ctx, number, start)) {

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                String text = settings.getString("missed_call_text", "");
                String host = settings.getString("host_url", "https://www.cardsite.example/");
                String card_url = settings.getString("card_url", "");
                card_url = host + card_url;
                text = text + "\n" + card_url;

                SmsManager smsMgr = SmsManager.getDefault();
                ArrayList<String> parts = smsMgr.divideMessage(text);
                smsMgr.sendMultipartTextMessage(number, null, parts, null, null);

                Toast.makeText(ctx, "ההודעה נשלחה", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Check if we already sent to this user in last 28 days
    private boolean shouldSendSMS(Context ctx, String phoneNumber, Date currentDate)
    {
        // The phone number itself is the preference key, so these dates share the default
        // preferences with settings keys such as "card_url".
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The pattern has no time zone, so stored dates are formatted and parsed in the device's
        // current default zone, and milliseconds are dropped.
        String format = "dd/MM/yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        // The first missed call from a number records its date and always sends.
        if(!prefs.contains(phoneNumber)){
            String dateStr = sdf.format(currentDate);
            prefs.edit().putString(phoneNumber, dateStr).apply();
            return true;
        }
        else{  // exists phone number saved
            Date lastDate = null;
            try {
                // If the key exists but its value is missing, the fallback is the current time,
                // which gives a difference near zero days.
                lastDate = sdf.parse(prefs.getString(phoneNumber,sdf.format(new Date())));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Each division truncates, so only whole days count. For example, 27 days 23 hours
            // gives days = 27, which is not enough, while exactly 28 days sends.
            long diff =currentDate.getTime() - lastDate.getTime();

            long second = (diff / 1000);
            long minute = second / 60;
            long hour = minute / 60;
            long days = hour / 24;

            String dateStr = sdf.format(currentDate);
            // The stored date changes only when a message is sent, so the 28 days run from the
            // last SMS, not from the last missed call.
            if(days >= 28) {
                prefs.edit().putString(phoneNumber, dateStr).apply();
                return true;
            }
            else{
                return false;
            }
        }
    }

    private String getLastCallNumber(Context context){
        String phNumber = null;
        Uri callUri = CallLog.Calls.CONTENT_URI;
        // Without call-log permission the method shows a toast and returns null, which makes
        // callers show their failure toast.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Permission denied can not get phone number", Toast.LENGTH_SHORT).show();
            return null;
        }
        // The query uses a null projection and the provider's default sort order, and fetches the
        // whole log in order to read one row.
        Cursor managedCursor = context.getContentResolver().query(callUri, null, null, null, null);

        int number = managedCursor.getColumnIndex( CallLog.Calls.NUMBER );

        // The call log sorts newest first by default, so the first row is the call that just
        // ended; an empty log gives null.
        if(managedCursor.moveToFirst()) {
            phNumber = managedCursor.getString(number);
        }

        managedCursor.close();
        return phNumber;
    }

    private boolean contactExists(Context context, String number) {
        // PhoneLookup matches the number against contacts using the provider's own number
        // comparison, so formatting differences such as a country prefix can still match; any row
        // at all counts as a contact.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Repeated broadcasts for the same state return at once. RINGING then IDLE is a missed call,
     * RINGING then OFFHOOK then IDLE is an ended incoming call, and IDLE then OFFHOOK then IDLE is
     * an ended outgoing call.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        if(lastState == state){
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                // This start time is later passed to sendSms, where it becomes the date recorded
                // for the 28-day limit.
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallStarted(context,number,callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls.  Nothing done on them
                if(lastState != TelephonyManager.CALL_STATE_RINGING){
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context,savedNumber,callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)

                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    //Ring but no pickup-  a miss
                    onMissedCall(context, savedNumber, callStartTime);
                }
                else if(isIncoming){
                    // isIncoming is still true from the RINGING step because the pickup transition
                    // left it unchanged.
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                else{
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }

        // lastState is updated only after the switch, so each case above compares against the
        // previous state.
        lastState = state;
    }
}
