/*
 * Tests of ConfirmCallDialog, which asks whether to call the number in its PHONE_NUMBER extra. The
 * helper open stores string preferences, then builds the dialog through setup. The tests then read
 * the question text, click buttons and check which call intent, service change or finish follows.
 * They cover contact names, a refused call, the unlock code, cancel and back, the countdown,
 * themes, block mode and a missing extra.
 */
package com.obvara.callintercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvara.callintercept.Service.CallDetectService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfirmCallDialogTest {

    /** Plays Android's contacts provider, which knows one contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so queries reach it.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * MatrixCursor rejects a row whose width differs from the projection, so the two values
         * fit only a two-column projection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only 600111222, as the last path segment, finds a row. Any other number gets an
            // empty cursor, and the dialog falls back to the bare number.
            if (uri.getLastPathSegment().equals("600111222")) cursor.addRow(new Object[]{"Ana", 7L});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Android refuses to place its call, as it does without the call permission. */
    public static class Refused extends ConfirmCallDialog {
        /**
         * Every startActivity throws, so the dialog can open but its call fails.
         */
        @Override public void startActivity(Intent intent) { throw new SecurityException(); }
    }

    /**
     * The varargs are key and value pairs, e.g. open("600111222", "theme", "cliffs") stores
     * theme=cliffs. An odd count throws on preferences[i + 1]. Only strings are written, so tests
     * set boolean preferences directly.
     */
    private ConfirmCallDialog open(String number, String... preferences) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < preferences.length; i += 2) editor.putString(preferences[i], preferences[i + 1]);
        editor.commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmCallDialog.class);
        // A null number leaves the extra out, as opensWithoutExtras needs.
        if (number != null) intent.putExtra("PHONE_NUMBER", number);
        // setup runs the activity through create, start and resume, so its views exist and its
        // listeners are set.
        return Robolectric.buildActivity(ConfirmCallDialog.class, intent).setup().get();
    }

    private static String question(ConfirmCallDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.txtQuestion)).getText().toString();
    }

    /**
     * A confirmed call must be ACTION_CALL with a tel: URI of exactly the dialled number, and the
     * dialog must close.
     */
    private static void assertCalled(ConfirmCallDialog dialog, String number) {
        Intent call = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void asksWithTheContactNameAndCallsOnConfirm() {
        // The provider is registered under the contacts authority, so the dialog's lookups reach
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // 600999999 is unknown to the provider, so the question shows the number itself.
        assertEquals("Do you want to call 600999999?", question(open("600999999")));

        ConfirmCallDialog dialog = open("600111222");
        assertEquals("Do you want to call Ana?", question(dialog));
        // With no password_protection set, the unlock-code row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.viewPasswordControl).getVisibility());
        dialog.findViewById(R.id.btn_call).performClick();
        // Confirming is expected to stop CallDetectService as well as to place the call.
        assertEquals(CallDetectService.class.getName(), shadowOf(dialog).getNextStoppedService().getComponent().getClassName());
        assertCalled(dialog, "600111222");
    }

    @Test
    public void refusedCallRestartsDetection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Refused.class).putExtra("PHONE_NUMBER", "600111222");
        ConfirmCallDialog dialog = Robolectric.buildActivity(Refused.class, intent).setup().get();
        dialog.findViewById(R.id.btn_call).performClick();
        // After the SecurityException, detection is expected to be started again and the dialog to
        // stay open.
        assertEquals(CallDetectService.class.getName(), shadowOf(dialog).getNextStartedService().getComponent().getClassName());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void unlockCodeMustMatch() {
        // password_protection holds the code that the user must type before a call.
        ConfirmCallDialog dialog = open("600111222", "password_protection", "1234");
        EditText code = dialog.findViewById(R.id.txtUnlockCode);
        code.setText("0000");
        dialog.findViewById(R.id.btn_call).performClick();
        // A wrong code shows the error_code toast, starts nothing and leaves the dialog open, so
        // the same instance can try again.
        assertEquals(dialog.getString(R.string.error_code), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertFalse(dialog.isFinishing());

        code.setText("1234");
        dialog.findViewById(R.id.btn_call).performClick();
        assertCalled(dialog, "600111222");
    }

    @Test
    public void cancelAndBackCloseWithoutACall() {
        ConfirmCallDialog dialog = open("600111222");
        dialog.findViewById(R.id.btn_no).performClick();
        assertTrue(dialog.isFinishing());

        dialog = open("600111222");
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());
        // Neither cancel nor back may leave a call intent queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void countdownClosesAfterFifteenSeconds() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("countdown", true).commit();
        ConfirmCallDialog dialog = open("600111222");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(dialog.isFinishing());
        // Fourteen plus two makes sixteen seconds in all. The dialog closes after the fourteenth
        // second and by the sixteenth, which fits a fifteen-second countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void everyThemeAsksTheQuestion() {
        // "unknown" is not a theme name, yet it must still give a layout with txtQuestion. A
        // layout without it would make question throw on the null view.
        for (String theme : new String[]{"full_screen", "cliffs", "barcelona", "mrrobot", "minimal", "classic", "unknown"}) {
            assertEquals(theme, "Do you want to call 600111222?", question(open("600111222", "theme", theme)));
        }
    }

    @Test
    public void blockModeOffersOnlyCancel() {
        // block_calls replaces the question with calls_blocked and leaves no call button in the
        // layout.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("block_calls", true).commit();
        ConfirmCallDialog dialog = open("600111222");
        assertEquals(dialog.getString(R.string.calls_blocked), question(dialog));
        assertNull(dialog.findViewById(R.id.btn_call));
    }

    @Test
    public void opensWithoutExtras() {
        // With no extra, the number part of the question is empty.
        assertEquals("Do you want to call ?", question(open(null)));
    }
}
