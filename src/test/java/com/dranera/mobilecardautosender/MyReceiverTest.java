/*
 * Robolectric tests drive the call receiver with phone-state and outgoing-call broadcasts. Fake
 * call-log and contacts providers, a proxied SMS service and the default preferences stand in for
 * the phone. Each test turns preferences on step by step and checks what the broadcasts started,
 * stopped, texted or toasted. The last tests also run Dialog and SettingsActivity directly. Helper
 * methods play whole call sequences and idle the main looper after each broadcast, so every step
 * is handled before the next assertion.
 */
package com.dranera.mobilecardautosender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.WindowManagerGlobal;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    /** The phone's call log or contacts: every number, newest first, for the call log, the looked-up one for contacts. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * Tests add to this list directly, and queries read it live.
         */
        final ArrayList<String> numbers = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This mirrors the platform's permission check, so a call-log read fails until the
            // test grants READ_CALL_LOG.
            if (uri.getAuthority().equals(CallLog.AUTHORITY)
                    && getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Permission Denial: reading the call log requires READ_CALL_LOG");
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER});
            // Call-log queries return every number in insertion order, so the first one added
            // counts as newest. A contacts lookup returns a row only if the URI's last segment
            // equals a stored number: for example, ".../0521111111" matches while ".../0523333333"
            // does not.
            for (String number : numbers)
                if (uri.getAuthority().equals(CallLog.AUTHORITY) || number.equals(uri.getLastPathSegment()))
                    cursor.addRow(new Object[]{number});
            return cursor;
        }

        /**
         * The remaining operations do nothing; onCreate returns true so the provider counts as
         * started.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PhoneProvider callLog;
    private PhoneProvider contacts;

    @Before
    public void setUp() {
        // This puts a proxy service behind SmsManager, so sends reach ShadowSmsManager's record
        // instead of failing.
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        // Fresh providers are set up for every test under the two real authorities.
        callLog = Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        contacts = Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        // These two values form the SMS text checked later, joined with the default host.
        prefs.edit().putString("missed_call_text", "שלום").putString("card_url", "dana").apply();
    }

    private void call(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        // Idling runs the receiver before the caller's next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // The outgoing number arrives only through NEW_OUTGOING_CALL; the OFFHOOK broadcast that
        // follows carries none.
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    private void answeredCallWithoutNumber() {
        call(TelephonyManager.EXTRA_STATE_RINGING, null);
        call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /** Plays a missed call and gives the number that got the SMS, or null. */
    private String missedCall(String number) {
        // Clearing first means a null result comes from this call, not from an earlier send.
        sms().clearLastSentMultipartTextMessageParams();
        call(TelephonyManager.EXTRA_STATE_RINGING, number);
        call(TelephonyManager.EXTRA_STATE_IDLE, number);
        ShadowSmsManager.TextMultipartParams sent = sms().getLastSentMultipartTextMessageParams();
        return sent == null ? null : sent.getDestinationAddress();
    }

    private void assertDialog(String number, boolean callEnd) {
        // Each read consumes one queued start, so consecutive asserts check consecutive launches.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Dialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(number, dialog.getStringExtra("number"));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(callEnd, dialog.getBooleanExtra("call_end", !callEnd));
    }

    @Test
    public void ringingCallShowsWidgetThatOpensDialog() {
        call(TelephonyManager.EXTRA_STATE_RINGING, "0521234567");
        call(TelephonyManager.EXTRA_STATE_IDLE, "0521234567");
        // With "while_calls" unset, a ringing call starts no widget.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("while_calls", true).apply();
        call(TelephonyManager.EXTRA_STATE_RINGING, "0521234567");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("0521234567", started.getStringExtra("number"));

        ServiceController<WidgetService> widget = Robolectric.buildService(WidgetService.class, started).create().startCommand(0, 1);
        // A second start with a new number should reuse the button but change its target.
        widget.withIntent(new Intent(started).putExtra("number", "0527654321")).startCommand(0, 2);
        assertEquals(1, WindowManagerGlobal.getInstance().getWindowViews().size());
        WindowManagerGlobal.getInstance().getWindowViews().get(0).performClick();
        assertDialog("0527654321", false);

        widget.destroy();
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().isEmpty());
        // An idle state after ringing is expected to stop the widget service.
        call(TelephonyManager.EXTRA_STATE_IDLE, "0521234567");
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void outgoingCallShowsWidgetAndOffersCardWhenItEnds() {
        prefs.edit().putBoolean("while_calls", true).putBoolean("end_calls", true).apply();
        dial("0541112222");
        assertEquals("0541112222", shadowOf(app).getNextStartedService().getStringExtra("number"));

        // An idle state after the dialed call should both stop the widget and ask about the dialed
        // number.
        call(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertDialog("0541112222", true);
    }

    @Test
    public void answeredCallWithoutNumberOffersCardToCallLogNumber() {
        answeredCallWithoutNumber();
        // With "end_calls" off, a call without a number opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("end_calls", true).apply();
        callLog.numbers.add("0503334444");
        callLog.numbers.add("0509999999");
        answeredCallWithoutNumber();
        // The receiver waits before reading the call log. Without permission, after two seconds it
        // shows the error toast instead of a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("תקלה בהשגת המספר MobileCard Auto Sender", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        answeredCallWithoutNumber();
        // Nothing opens at once; after the delay the first call-log entry, "0503334444", is
        // offered.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertDialog("0503334444", true);
    }

    @Test
    public void missedCallSendsCardLinkOnceIn28Days() {
        prefs.edit().putBoolean("missed_calls", true).apply();
        assertEquals("0521234567", missedCall("0521234567"));
        // The sent parts must equal divideMessage of the joined text.
        assertEquals(new ArrayList<>(SmsManager.getDefault().divideMessage("שלום\nhttps://www.cardsite.example/dana")),
                sms().getLastSentMultipartTextMessageParams().getParts());
        // An immediate repeat call from the same number sends nothing.
        assertNull(missedCall("0521234567"));
    }

    @Test
    public void missedCallRules() {
        prefs.edit().putBoolean("missed_calls", true).apply();
        contacts.numbers.add("0521111111");
        contacts.numbers.add("0522222222");
        // With the default "sendCardTo", the 03 number and the saved contact get nothing, while
        // the unknown 052 number does.
        assertNull(missedCall("031234567"));
        assertNull(missedCall("0521111111"));
        assertEquals("0523333333", missedCall("0523333333"));

        // With value 1, the saved contact gets the card and the unknown number does not.
        prefs.edit().putInt("sendCardTo", 1).apply();
        assertEquals("0522222222", missedCall("0522222222"));
        assertNull(missedCall("0524444444"));

        // With value 3, the unknown number gets nothing.
        prefs.edit().putInt("sendCardTo", 3).apply();
        assertNull(missedCall("0525555555"));
    }

    @Test
    public void dialogSendsCardOnlyWhenAsked() {
        Intent intent = new Intent(app, Dialog.class).putExtra("number", "0521234567").putExtra("call_end", true);
        Dialog dialog = Robolectric.buildActivity(Dialog.class, intent).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("השיחה הסתיימה. לשלוח את הכרטיס אל 0521234567?", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's send runs before the SMS record is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0521234567", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("שלום\nhttps://www.cardsite.example/dana", String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
        assertTrue(dialog.isFinishing());

        sms().clearLastSentMultipartTextMessageParams();
        Robolectric.buildActivity(Dialog.class, intent).setup();
        // Cancel closes the alert without any send.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }

    @Test
    public void settingsTurnOnMissedCallSending() {
        // setup runs onCreate, loading the preferences and requesting the permissions.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("missed_calls")).setChecked(true);
        ((IntListPreference) settings.findPreference("sendCardTo")).setValue("2");
        // setValue("2") goes through IntListPreference, so it is stored as the int 2 that the
        // receiver reads. With that value, a saved contact gets the card.
        contacts.numbers.add("0521234567");
        assertEquals("0521234567", missedCall("0521234567"));
    }
}
