/*
 * Displays a message in an AlertDialog hosted by its own activity. The static show and
 * showThenCloseApp methods start this activity with the text in the ALERT_MESSAGE_KEY extra, and
 * onCreate and onNewIntent read it back into showMessage. The showThenCloseApp variants first set
 * the static closeAppOnDismiss flag, which the dismiss listener checks before calling
 * GTFIDOApp.closeApp.
 */
package com.lorvalia.gtpin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garletra.android.utils.Logger;

import unnamed.AlertCancelListener;
import unnamed.AlertOkListener;

public class AlertActivity extends Activity {
	public final static String ALERT_MESSAGE_KEY = "alert message";

	/**
	 * Static, so it is shared by all instances. Nothing in this class sets it back to false, so
	 * once it is set, every later dismissal in the process also closes the app.
	 */
	private static boolean closeAppOnDismiss = false;

	private void showMessage(String message) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		AlertDialog alert = alertBuilder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.alert_ok),
						new AlertOkListener(this))
				.setOnCancelListener(new AlertCancelListener(this))
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						if (closeAppOnDismiss)
							GTFIDOApp.closeApp();
					}
				}).create();

		// The dialog must be shown before getButton and findViewById, as its views are created on
		// show.
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE)
				.setTextSize(20);
		((TextView) alert.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
	}

	public static void show(Activity context, int stringId) {
		show(context, context.getString(stringId));
	}

	public static void show(Activity context, String message) {
		Intent intent = new Intent(context, AlertActivity.class);
		intent.putExtra(ALERT_MESSAGE_KEY, message);
		context.startActivity(intent);
	}

	public static void showThenCloseApp(Activity context, int stringId) {
		closeAppOnDismiss = true;
		show(context, context.getString(stringId));
	}

	public static void showThenCloseApp(Activity context, String message) {
		closeAppOnDismiss = true;
		show(context, message);
	}

	public static void showThenCloseApp(Context context, String message) {
		closeAppOnDismiss = true;
		Intent intent = new Intent(context, AlertActivity.class);
		intent.putExtra(ALERT_MESSAGE_KEY, message);

		// Needed because the context may not be an Activity, and starting an activity from such a
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_alert);
		ImageView imageView = (ImageView) this
				.findViewById(R.id.imageViewSettings);
		imageView.setVisibility(View.INVISIBLE);

		// Assumes the intent carries extras; getExtras() returns null otherwise and this line
		// throws.
		showMessage(this.getIntent().getExtras().getString(ALERT_MESSAGE_KEY));
	}

	@Override
	protected void onDestroy() {
		Logger.v("robin", "AlertActivity.onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Shows a further dialog for an intent delivered to the running instance; getIntent()
		// still returns the first intent, as setIntent is not called.
		showMessage(intent.getExtras().getString(ALERT_MESSAGE_KEY));
	}

	@Override
	protected void onPause() {
		Logger.v("robin", "AlertActivity.onPause()");
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
