/*
 * Runs a seven-page setup flow inside one activity. onCreate inflates seven layouts into a
 * ViewAnimator, wires the Next and Back buttons to slide between pages, and fills the name,
 * address, operator and phone fields from the default shared preferences through readSettings. The
 * last page's Next button, or the system Back key on the first page when the launching intent
 * allows it, calls writeSettings to store the four fields under the same keys and then finishes.
 * Analytics tracking is started and stopped along with the activity's visible lifetime.
 */
package org.drasalix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.analytics.tracking.android.EasyTracker;

public class Wizard extends Activity {
	/**
	 * Holds the seven pages in the order they were added, so child index 0 is the first page;
	 * onBackPressed uses the displayed index to decide between stepping back and leaving.
	 */
	private ViewAnimator viewAnimator;
	/**
	 * Set once from the launching intent; decides whether Back on the first page may close the
	 * wizard.
	 */
	private boolean allowBackOnFirstScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getBoolean returns false when the key is absent, so a caller that leaves out this
		// extra gets a first page that ignores Back.
		allowBackOnFirstScreen = getIntent().getExtras().getBoolean("allowBackOnFirstScreen");
		viewAnimator = new ViewAnimator(this);
		View v1 = View.inflate(getBaseContext(), R.layout.wizard1, null);
		View v2 = View.inflate(getBaseContext(), R.layout.wizard2, null);
		View v3 = View.inflate(getBaseContext(), R.layout.wizard3, null);
		View v4 = View.inflate(getBaseContext(), R.layout.wizard4, null);
		View v5 = View.inflate(getBaseContext(), R.layout.wizard5, null);
		View v6 = View.inflate(getBaseContext(), R.layout.wizard6, null);
		View v7 = View.inflate(getBaseContext(), R.layout.wizard7, null);
		// The order of addView calls is the page order that showNext and showPrevious step
		// through.
		viewAnimator.addView(v1);
		viewAnimator.addView(v2);
		viewAnimator.addView(v3);
		viewAnimator.addView(v4);
		viewAnimator.addView(v5);
		viewAnimator.addView(v6);		
		viewAnimator.addView(v7); 
		// This is the forward pair. Every navigation handler sets the pair again before moving,
		// because forward and backward moves use mirror-image animations.
		viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
		viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
		// All seven layouts are now in the content hierarchy, so findViewById below and in
		// readSettings and writeSettings finds views on hidden pages too. This call has to come
		// before any of those lookups.
		setContentView(viewAnimator);
		
		// Read in the settings from the user preferences and add them to the form
		readSettings();
		
		// LinkMovementMethod makes links inside this text clickable.
		TextView mTextView1 = (TextView) findViewById(R.id.wizard1_text1);
		mTextView1.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView mTextView6 = (TextView) findViewById(R.id.wizard6_text1);
		mTextView6.setMovementMethod(LinkMovementMethod.getInstance());
		
		// ScrollingMovementMethod lets long text scroll inside the TextView itself.
		TextView mTextView2 = (TextView) findViewById(R.id.wizard2_text1);
		mTextView2.setMovementMethod(new ScrollingMovementMethod());
		
		TextView mTextView3 = (TextView) findViewById(R.id.wizard3_text1);
		mTextView3.setMovementMethod(new ScrollingMovementMethod());
		
		TextView mTextView5 = (TextView) findViewById(R.id.wizard5_text3);
		mTextView5.setMovementMethod(new ScrollingMovementMethod());
		
		TextView mTextView7 = (TextView) findViewById(R.id.wizard7_text1);
		mTextView7.setMovementMethod(new ScrollingMovementMethod());
		
		Button wizard6BtnFile = (Button) findViewById(R.id.wizard6_btn_file);
		wizard6BtnFile.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the external storage root, three allowed extensions, this activity and a
				// preference key to Preferences.showFileListDialog.
				Preferences.showFileListDialog(Environment.getExternalStorageDirectory().toString(),new String[]{".jpg",".png",".pdf"},Wizard.this, "pref_user_mobile_agreement");
			}
		});
		
		// The Next handlers on pages one to six are identical. They restore the forward animation
		// pair, which a previous Back may have replaced, and then advance one page.
		Button wizard1BtnNext = (Button) findViewById(R.id.wizard1_btn_next);
		wizard1BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		Button wizard2BtnNext = (Button) findViewById(R.id.wizard2_btn_next);
		wizard2BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		Button wizard3BtnNext = (Button) findViewById(R.id.wizard3_btn_next);
		wizard3BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		Button wizard4BtnNext = (Button) findViewById(R.id.wizard4_btn_next);
		wizard4BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		Button wizard5BtnNext = (Button) findViewById(R.id.wizard5_btn_next);
		wizard5BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		Button wizard6BtnNext = (Button) findViewById(R.id.wizard6_btn_next);
		wizard6BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_right);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_left);
				viewAnimator.showNext();
			}
		});
		
		// The last page never calls showNext, because ViewAnimator would wrap around to the first
		// page. Instead it saves the fields and closes the activity.
		Button wizard7BtnNext = (Button) findViewById(R.id.wizard7_btn_next);
		wizard7BtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving must happen before finish so the values entered on pages four and five
				// are stored.
				writeSettings();
				finish();
			}
		});
		
		// Back handlers exist for pages two to seven only. Each sets the backward animation pair
		// and steps back one page.
		Button wizard2BtnBack = (Button) findViewById(R.id.wizard2_btn_back);
		wizard2BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
		Button wizard3BtnBack = (Button) findViewById(R.id.wizard3_btn_back);
		wizard3BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
		Button wizard4BtnBack = (Button) findViewById(R.id.wizard4_btn_back);
		wizard4BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
		Button wizard5BtnBack = (Button) findViewById(R.id.wizard5_btn_back);
		wizard5BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
		Button wizard6BtnBack = (Button) findViewById(R.id.wizard6_btn_back);
		wizard6BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
		Button wizard7BtnBack = (Button) findViewById(R.id.wizard7_btn_back);
		wizard7BtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
				viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
				viewAnimator.showPrevious();
			}
		});
		
	}
	
	/**
	 * Replaces the default Back behaviour, which would close the activity on any page.
	 */
	@Override
	public void onBackPressed() {
		// On any page after the first, Back moves one page back with the backward animations, the
		// same as the on-screen Back buttons.
		if (viewAnimator.getDisplayedChild() > 0) {
			viewAnimator.setInAnimation(getBaseContext(), R.anim.slide_in_left);
			viewAnimator.setOutAnimation(getBaseContext(), R.anim.slide_out_right);
			viewAnimator.showPrevious();
		}
		else if (allowBackOnFirstScreen) {
			// The fields are saved even on this exit path, so values that readSettings loaded are
			// written back unchanged.
			writeSettings();
			finish();
		}
	}
	
	/**
	 * Copies four stored strings into the form. A missing key yields an empty string, so a first
	 * run shows blank fields. Because it looks fields up by id, it must run after setContentView.
	 */
	public void readSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Variables from preferences
		String phonenumber = prefs.getString("pref_user_phone", "");
		String name = prefs.getString("pref_user_name", "");
		String address = prefs.getString("pref_user_address", "");
		String operator = prefs.getString("pref_user_operator", "");
		
		// Set initial values
		EditText mName = (EditText) findViewById(R.id.wizard4_name);
		mName.setText(name);
		
		EditText mAddress = (EditText) findViewById(R.id.wizard4_address);
		mAddress.setText(address);
		
		EditText mOperator = (EditText) findViewById(R.id.wizard5_operator);
		mOperator.setText(operator);
		
		EditText mPhone = (EditText) findViewById(R.id.wizard5_phone);
		mPhone.setText(phonenumber);
		
	}
	
	/**
	 * Reads the current text of the four fields and stores it under the same keys that
	 * readSettings reads. An empty field stores an empty string rather than removing the key.
	 */
	public void writeSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor edit = prefs.edit();
		
		// current values
		EditText mName = (EditText) findViewById(R.id.wizard4_name);
		String name = mName.getText().toString();
		
		EditText mAddress = (EditText) findViewById(R.id.wizard4_address);
		String address = mAddress.getText().toString();
		
		EditText mOperator = (EditText) findViewById(R.id.wizard5_operator);
		String operator = mOperator.getText().toString();
		
		EditText mPhone = (EditText) findViewById(R.id.wizard5_phone);
		String phonenumber = mPhone.getText().toString();
		
		// Put settings
		edit.putString("pref_user_phone", phonenumber);
		edit.putString("pref_user_name", name);
		edit.putString("pref_user_address", address);
		edit.putString("pref_user_operator", operator);
		// commit writes synchronously before returning, so the values are stored before the
		// callers finish the activity; its boolean result is not checked.
		edit.commit();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics activity session; it is paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the session that onStart opened, so each visible period of the activity is tracked
		// once.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
