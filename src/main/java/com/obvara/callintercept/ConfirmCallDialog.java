/*
 * Shows a confirmation screen for an outgoing call that was held back and places the call only if
 * the user agrees. The number arrives in the PHONE_NUMBER extra. The layout is chosen by the theme
 * preference, and the block_calls preference forces the blocked screen instead. The contacts
 * lookup fills in the name and photo when the number matches a contact. The call button checks the
 * optional password_protection code, stops CallDetectService so the new call is not held back
 * again, and fires ACTION_CALL. Cancel, back and the optional 15-second countdown all just close
 * the screen, and each path logs its own analytics event.
 */
package com.obvara.callintercept;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvara.callintercept.Service.CallDetectService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.rilixtech.materialfancybutton.MaterialFancyButton;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;

public class ConfirmCallDialog extends AppCompatActivity {

    /**
     * Set for the full_screen and picture themes and for an unknown theme; stays null for the
     * minimal, classic and blocked layouts.
     */
    ImageView imgBackground;
    CircleImageView imgContact;

    private FirebaseAnalytics mFirebaseAnalytics;

    String name = "";
    /**
     * PhoneLookup _ID of the matched contact; 0 means no match, and then no photo is loaded.
     */
    long phoneContactID = 0;
    Bitmap photo = null;

    String phoneNumber = "";

    /**
     * Created only when the countdown preference is on, otherwise null.
     */
    MyCountDownTimer myCountDownTimer;
    /**
     * Set true by the timer's tick callback. The cancel calls of the buttons and back are guarded
     * by this flag.
     */
    Boolean isRunning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // With no extras, getExtras returns null and getString throws; that is reported and the
        // number stays empty.
        try {
            phoneNumber = b.getString("PHONE_NUMBER");
        } catch (Exception e){
            FirebaseCrash.report(new Exception("Error al capturar phoneNumber: "+e.toString()));
            phoneNumber = "";
        }

        String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("theme", "");
        String code = PreferenceManager.getDefaultSharedPreferences(this).getString("password_protection", "");
        Boolean timeout = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("countdown", false);
        Boolean blockCalls = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("block_calls", false);

        // block_calls overrides any chosen theme.
        if (blockCalls) theme = "blocked";

        if (timeout) {
            // 15000 ms in total with 1000 ms ticks, so onFinish closes the screen after 15 seconds
            // unless it is cancelled first.
            myCountDownTimer = new MyCountDownTimer(15000, 1000);
            myCountDownTimer.start();
        }

        Bundle params = new Bundle();
        params.putString("theme", "theme");
        mFirebaseAnalytics.logEvent("theme_" + theme, params);

        // cliffs, barcelona and mrrobot share one layout and differ only in the background
        // drawable; minimal and classic share the confirm layout; an empty or unknown theme falls
        // back to full_screen.
        switch (theme) {
            case "full_screen":
                setContentView(R.layout.full_screen);
                imgBackground = findViewById(R.id.backgroundImage);
                break;
            case "cliffs":
                setContentView(R.layout.cliffs);
                imgBackground = findViewById(R.id.backgroundImage);
                Picasso.with(this).load(R.drawable.cliffs).fit().centerCrop().into(imgBackground);
                break;
            case "barcelona":
                setContentView(R.layout.cliffs);
                imgBackground = findViewById(R.id.backgroundImage);
                Picasso.with(this).load(R.drawable.barcelona).fit().centerCrop().into(imgBackground);
                break;
            case "mrrobot":
                setContentView(R.layout.cliffs);
                imgBackground = findViewById(R.id.backgroundImage);
                Picasso.with(this).load(R.drawable.fsociety).fit().centerCrop().into(imgBackground);
                break;
            case "minimal":
                setContentView(R.layout.confirm);
                break;
            case "classic":
                setContentView(R.layout.confirm);
                break;
            case "blocked":
                setContentView(R.layout.block);
                break;
            default:
                setContentView(R.layout.full_screen);
                imgBackground = findViewById(R.id.backgroundImage);
                break;
        }

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID
        };

        // The filter URI matches the number against the contacts, and only the first row is used.
        Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        try {
            Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    phoneContactID = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
                }
                cursor.close();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.contacts_required), Toast.LENGTH_LONG).show();
        }

        // With no match, the question shows the raw number instead of a name.
        if (name.equals("")) {
            name = phoneNumber;
        }

        String confirm = getString(R.string.confirm_question) + " " + name + "?";

        TextView txtCall = findViewById(R.id.txtQuestion);
        MaterialFancyButton btnCall = findViewById(R.id.btn_call);
        final MaterialFancyButton btnCancel = findViewById(R.id.btn_no);

        txtCall.setText(confirm);
        // White text so it stays readable over the full_screen background.
        if (theme.equals("full_screen")) txtCall.setTextColor(Color.WHITE);

        if (phoneContactID != 0) {
            try {
                try {
                    InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(),
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, phoneContactID));

                    if (inputStream != null) {
                        photo = BitmapFactory.decodeStream(inputStream);
                        // full_screen puts the photo across the whole background; other layouts
                        // use the round contact image, if the layout has one.
                        if (theme.equals("full_screen")) {
                            imgBackground.setImageBitmap(photo);
                        } else {
                            imgContact = findViewById(R.id.contactImage);

                            if (imgContact != null) {
                                imgContact.setImageResource(R.drawable.default_contact_picture);
                                imgContact.setImageBitmap(photo);
                            }
                        }
                    }
                    assert inputStream != null;
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Error e) {
                e.printStackTrace();
            }
        }


        // The minimal theme hides the contact image even when a photo was loaded.
        if (theme.equals("minimal") && imgContact != null) {
            imgContact.setVisibility(View.GONE);
        }

        // The blocked screen gets no call listener, so cancel or back are the only ways out.
        if (theme.equals("blocked")) {
            txtCall.setText(R.string.calls_blocked);
        } else {
            // With no code stored, the code entry row is hidden.
            if (code.equals("")) {
                LinearLayout protection = findViewById(R.id.viewPasswordControl);
                protection.setVisibility(View.GONE);
            }

            btnCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phoneNumber));

                    boolean call = true;

                    // The typed text must equal the stored code exactly; on a mismatch an error
                    // toast shows and the screen stays open.
                    if (!code.equals("")) {
                        EditText password = findViewById(R.id.txtUnlockCode);
                        if (!password.getText().toString().equals(code)) {
                            call = false;
                            Toast.makeText(ConfirmCallDialog.this, R.string.error_code, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (call) {

                        // Detection stops before dialing so this call is not caught again; after
                        // the call, the phone-state listener starts ResetAfterCall, which restores
                        // it from activate_control.
                        setDetectEnabled(false);

                        // Stopping the timer keeps onFinish from logging autodiscard and closing
                        // the screen a second time.
                        if (isRunning) {
                            myCountDownTimer.cancel();
                        }

                        try {
                            Bundle params = new Bundle();
                            params.putString("call", "button");
                            mFirebaseAnalytics.logEvent("call", params);

                            try {
                                // ACTION_CALL throws SecurityException without the call
                                // permission, which the catch below handles.
                                startActivity(callIntent);
                                overridePendingTransition(0, 0);
                                moveTaskToBack(true);
                                finish();
                            } catch (SecurityException se) {
                                // No call is placed, so no call ends to start detection again.
                                setDetectEnabled(true);
                                Toast.makeText(getApplicationContext(), getString(R.string.contacts_required), Toast.LENGTH_LONG).show();
                            }
                        } catch (Error e) {
                            Log.d("APPLog", "Error: " + e.toString());
                        }
                    }
                }
            });
        }

        // Attached for every theme, including blocked, so the screen can always be dismissed.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRunning) {
                    myCountDownTimer.cancel();
                }

                Bundle params = new Bundle();
                params.putString("abort", "button");
                mFirebaseAnalytics.logEvent("abort", params);

                moveTaskToBack(true);
                overridePendingTransition(0, 0);
                finish();
            }
        });
    }

    /**
     * Starts CallDetectService as a foreground service on Android 8.0 (API 26) and later, where
     * background starts need it, and as a plain service before that; false stops it.
     */
    private void setDetectEnabled(boolean enable) {
        Intent intent = new Intent(this, CallDetectService.class);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(intent);
        }
    }


    /**
     * A recreated dialog starts its own countdown, so this one's timer ends with it.
     */
    @Override
    protected void onDestroy() {
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back behaves like cancel but logs a back event instead.
        if (isRunning) {
            myCountDownTimer.cancel();
        }

        Bundle params = new Bundle();
        params.putString("back", "button");
        mFirebaseAnalytics.logEvent("back", params);

        moveTaskToBack(true);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Used only to close the screen when time runs out; each tick just marks it as running.
     */
    public class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {

            isRunning = true;
        }

        @Override
        public void onFinish() {
            // Timeout closes the screen like cancel, logged as autodiscard.
            Bundle params = new Bundle();
            params.putString("autodiscard", "parameter");
            mFirebaseAnalytics.logEvent("autodiscard", params);

            isRunning = false;
            moveTaskToBack(true);
            overridePendingTransition(0, 0);
            finish();

        }
    }
}
