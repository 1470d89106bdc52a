package org.drasalix;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Asks whether an SMS from an unknown sender is spam. It is opened by SMSReceiver's notification
 * with the extras "sms_body", "sms_from", "sms_timestamp", "sms_servicecenter" and "db_rowid".
 * Its static helpers file the complaint and are shared with SMSActivity, SMSOneActivity and
 * ReportCall.
 */
public class DialogActivity extends Activity {
    private static final String TAG = "DialogActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Creating spam detected dialog activity...");
        setContentView(R.layout.activity_dialog);

        // set the title of the dialog window
        setTitle(R.string.dialog_spam_detected_title);

        // track the activity
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        easyTracker.send(MapBuilder.createEvent("ui_action",     // Event category (required)
                "dialog_show",  // Event action (required)
                "dialog_spam_detected",   // Event label
                null)            // Event value
                .build()
        );

        // get the message as the receiver saved it
        Bundle extras = getIntent().getExtras();
        final String sms_body = extras.getString("sms_body");
        final String sms_from = extras.getString("sms_from");
        final long sms_timestamp = extras.getLong("sms_timestamp");
        final String sms_servicecenter = extras.getString("sms_servicecenter");
        final long db_rowid = extras.getLong("db_rowid");
        // The format uses the device's default time zone and locale, e.g. "14.11.2023 22:13". This
        // same string goes into the e-mail, also through the SIM choice.
        final String sms_time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(sms_timestamp));

        TextView dialog_text = (TextView) findViewById(R.id.dialog_text);
        Button dialog_btn_yes = (Button) findViewById(R.id.dialog_btn_yes);
        Button dialog_btn_no = (Button) findViewById(R.id.dialog_btn_no);

        // The service center line appears only when the message has one, as in SMSActivity.
        String text = getString(R.string.dialog_spam_detected_from) + " " + sms_from + '\n';
        if (sms_servicecenter != null)
            text += getString(R.string.dialog_spam_detected_servicecenter) + " " + describeServiceCenter(this, sms_servicecenter) + '\n';
        text += getString(R.string.dialog_spam_detected_time) + " " + sms_time + '\n';
        text += getString(R.string.dialog_spam_detected_text) + " " + sms_body;
        dialog_text.setText(text);

        dialog_btn_yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User confirmed the SMS is spam");

                // track the button press
                EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
                // The event value 1 stands for spam; the "no" button sends 0 under the same label.
                easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "spam_detected", 1L).build());

                Context context = getApplicationContext();
                addSenderToLocalBlacklist(context, sms_from);
                updateMsgDbAsSpam(context, db_rowid);

                // An aborted broadcast kept the spam out of the inbox; a read copy goes there on
                // request.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // A copy is saved only when spam is to be kept and the broadcast was aborted. If
                // processing went on, the system already holds the SMS, and a second insert would
                // duplicate it.
                if (prefs.getBoolean("pref_other_save_spam_sms", false)
                        && !prefs.getBoolean("pref_other_continue_sms_processing", false)) {
                    saveSMSInbox(context, sms_from, sms_body, sms_timestamp, true);
                }

                // The dialog itself shows the message, so its window is the screenshot.
                String screenshot_file = getScreenshotFilename(context);
                // The screenshot is taken before any other window opens, while this dialog is
                // still shown. A result of 0 means no file, and the e-mail then goes without an
                // attachment.
                int fileHash = makeScreenshot(getWindow(), screenshot_file);

                // With two SIMs the e-mail waits for the choice in onActivityResult.
                if (!check2SIMAndSendEmail(DialogActivity.this, context, sms_from, sms_body, sms_time, sms_servicecenter, screenshot_file, fileHash)) {
                    finish();
                }
            }
        });

        dialog_btn_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "User said the SMS is not spam");

                // track the button press
                EasyTracker easyTracker = EasyTracker.getInstance(getBaseContext());
                easyTracker.send(MapBuilder.createEvent("ui_action", "button_press", "spam_detected", 0L).build());

                Context context = getApplicationContext();
                DbAdapter mDbHelper = new DbAdapter(context);
                mDbHelper.open();
                mDbHelper.markMsgAsNotSpam(db_rowid);
                mDbHelper.close();

                // The receiver aborted the broadcast unless told to let it go on, so the SMS is
                // returned to the inbox as a new message.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // When processing was allowed to go on, the system inbox already has the SMS, so
                // nothing is inserted here.
                if (!prefs.getBoolean("pref_other_continue_sms_processing", false)) {
                    // Returned as unread (read = 0), so it shows as a new message.
                    saveSMSInbox(context, sms_from, sms_body, sms_timestamp, false);
                }

                // offer to whitelist the sender
                Intent whitelistDialog = new Intent(context, DialogWLActivity.class);
                whitelistDialog.putExtra("sender", sms_from);
                whitelistDialog.putExtra("db_rowid", db_rowid);
                startActivity(whitelistDialog);

                // The whitelist offer is started first. Only then does this dialog close.
                finish();
            }
        });

        Log.i(TAG, "Spam detected dialog created!");
    }

    /**
     * Request code 0 carries the phone and operator chosen in Dialog2SIMActivity together with
     * the message extras that check2SIMAndSendEmail gave it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as a cancelled SIM choice, only closes the dialog with no e-mail.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            sendEmail(this, getApplicationContext(), data.getStringExtra("sms_from"), data.getStringExtra("sms_body"),
                    data.getStringExtra("sms_time"), data.getStringExtra("sms_servicecenter"), data.getStringExtra("screenshot_file"),
                    data.getIntExtra("fileHash", 0), data.getStringExtra("user_phone"), data.getStringExtra("user_operator"));
        }
        finish();
    }

    /**
     * Back is ignored, so the user has to answer yes or no.
     */
    @Override
    public void onBackPressed() {
        // do nothing, so user won't dismiss the dialog
    }

    @Override
    public void onStart() {
        super.onStart();
        // track the page
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // track the page
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Number of the complaint about to be sent: the user's phone digits, a dash and the count of
     * complaints sent from this device plus one.
     */
    public static String getComplaintNumber(Context context, String userPhone) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // All non-digits are removed. For example, "+7 (916) 000-00-02" with no complaints counted
        // gives "79160000002-1". The counter is only read here, not raised.
        return userPhone.replaceAll("\\D", "") + "-" + (prefs.getInt("complaints_sent", 0) + 1);
    }

    /**
     * The one screenshot file on external storage; each complaint overwrites it.
     */
    public static String getScreenshotFilename(Context context) {
        // The name is fixed, so each complaint overwrites the file left by the one before.
        return new File(Environment.getExternalStorageDirectory(), "spam_sms_screenshot.png").getAbsolutePath();
    }

    /**
     * Draws the window into a PNG file.
     * @return hash of the written bytes, or 0 when nothing could be written
     */
    public static int makeScreenshot(Window window, String screenshotFile) {
        try {
            View view = window.getDecorView();
            // Before layout the view's width and height are 0, and createBitmap throws. The catch
            // below turns that into 0.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            byte[] bytes = png.toByteArray();
            FileOutputStream out = new FileOutputStream(screenshotFile);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            Log.i(TAG, "Screenshot saved: " + screenshotFile);
            // Callers read any nonzero value as "file written".
            return Arrays.hashCode(bytes);
        } catch (Exception e) {
            Log.e(TAG, "Failed to make the screenshot", e);
            // No file, or only part of one, may be on disk. Callers then skip the attachment.
            return 0;
        }
    }

    public static void addSenderToLocalBlacklist(Context context, String sender) {
        DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();
        // A sender already on the list gives -1, and nothing more is done about it.
        long result = mDbHelper.addLocalBlacklistRecord(sender);
        Log.i(TAG, "Local blacklist adding result: " + result);
        mDbHelper.close();
    }

    /**
     * Marks the message as spam to be sent to the server, then starts the scheduled synchronization.
     */
    public static void updateMsgDbAsSpam(Context context, long rowId) {
        DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();
        mDbHelper.markMsgAsSpam(rowId, true);
        mDbHelper.close();

        // The spam mark is written before the sync starts, so the sync can find it.
        new SyncTask(context, false).execute();
    }

    /**
     * Asks which SIM got the SMS when "pref_user_phone" holds two phones ("phone1;phone2"); the
     * answer comes back to the activity with request code 0. Otherwise sends the e-mail at once.
     * @return true when the SIM choice was started
     */
    public static boolean check2SIMAndSendEmail(Activity activity, Context context, String from, String body, String time,
                                                String servicecenter, String screenshotFile, int fileHash) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user_phone = prefs.getString("pref_user_phone", "");
        // "a;b" splits into 2 parts and asks which SIM. "a", "a;" and "" give 1 part, because
        // trailing empty strings are dropped, so the mail goes at once.
        if (user_phone.split(";").length > 1) {
            Intent mIntent = new Intent(context, Dialog2SIMActivity.class);
            mIntent.putExtra("sms_from", from);
            mIntent.putExtra("sms_body", body);
            mIntent.putExtra("sms_time", time);
            mIntent.putExtra("sms_servicecenter", servicecenter);
            mIntent.putExtra("screenshot_file", screenshotFile);
            mIntent.putExtra("fileHash", fileHash);
            // Request code 0 is the only one onActivityResult acts on.
            activity.startActivityForResult(mIntent, 0);
            return true;
        }
        // With one phone, the whole operator preference goes with it unsplit.
        sendEmail(activity, context, from, body, time, servicecenter, screenshotFile, fileHash, user_phone,
                prefs.getString("pref_user_operator", ""));
        return false;
    }

    /**
     * Opens the mail chooser with the complaint about the SMS; the screenshot is attached when it
     * was written (fileHash is not 0).
     */
    public static void sendEmail(Activity activity, Context context, String from, String body, String time,
                                 String servicecenter, String screenshotFile, int fileHash, String userPhone, String userOperator) {
        Log.i(TAG, "Opening an email application to complain about SMS...");
        ReportCall.sendComplaintEmail(activity, R.string.email_subject, R.string.email_text,
                fileHash != 0 ? screenshotFile : "", userPhone, userOperator,
                time, from, body, describeServiceCenter(context, servicecenter));
    }

    /**
     * Service center number, followed by its owner and region when the synchronized list knows it.
     */
    private static String describeServiceCenter(Context context, String servicecenter) {
        // A message with no service center gives an empty part in the complaint text.
        if (servicecenter == null) {
            return "";
        }
        DbAdapter mDbHelper = new DbAdapter(context);
        mDbHelper.open();
        Cursor owner = mDbHelper.getServiceCenterOwner(servicecenter);
        // For example, "+79001234567" becomes "+79001234567 (Оператор, Москва)". A number with no
        // owner row is returned as it is.
        if (owner.moveToFirst()) {
            servicecenter += " (" + owner.getString(owner.getColumnIndex(DbAdapter.KEY_SC_OWNER)) + ", "
                    + owner.getString(owner.getColumnIndex(DbAdapter.KEY_SC_REGION)) + ")";
        }
        owner.close();
        mDbHelper.close();
        return servicecenter;
    }

    /**
     * Puts the SMS into the system inbox, which an aborted broadcast left without it.
     */
    public static void saveSMSInbox(Context context, String from, String body, long timestamp, boolean read) {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", timestamp);
        // Confirmed spam is stored as already read so it does not show as new. "Not spam" is
        // stored as unread.
        values.put("read", read ? 1 : 0);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        Log.i(TAG, "SMS saved in the inbox: " + uri);
    }
}
