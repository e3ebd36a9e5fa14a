/*
 * Shows the app's version name on the About screen and, when the report button is pressed, fills a
 * monospaced scrolling view with a text report of app, device, country and network details.
 * onCreate finds the views and formats the version. It then makes this activity the button's
 * listener and starts an IpFetchTask on a new thread. onClick joins
 * GTDevInfoActivity.sendReportContent with the report from getDeviceInfo. The public ipAddress
 * field is read only at click time, so the report shows whatever it holds then, or the text null
 * while it is unset.
 */
package com.lorvalia.gtpin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garletra.android.utils.Logger;

import unnamed.IpFetchTask;

public class AboutActivity extends Activity implements View.OnClickListener {

	private static final String logTag = AboutActivity.class.getSimpleName();

	public static String getLogTag() {
		return logTag;
	}

	Button reportButton;
	public String ipAddress;
	ScrollingTextView reportView;
	TextView versionView;


	/**
	 * Builds a multi-line report. Every append happens in one chain at the end of the try, so an
	 * exception thrown earlier leaves the builder empty, and the method logs it and returns an
	 * empty string.
	 */
	private String getDeviceInfo() {

		String appVerstring = "";
		String appVerCodestring = "";

		StringBuilder myReport = new StringBuilder();
		String netCountry = "Unknown";
		String simCountry = "Unknown";
		
		TelephonyManager manager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			appVerstring = pInfo.versionName;
			// Concatenating onto the empty string turns the int code into text, e.g. versionCode
			// 12 gives "12".
			appVerCodestring = appVerCodestring + (pInfo.versionCode);

			ConnectivityManager cm = (ConnectivityManager) (this
					.getSystemService(CONNECTIVITY_SERVICE));
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Each state reads available, connected, connecting, e.g. "true, false, false". It
			// stays the literal text null when the manager returns no info for that network type.
			String wifiState = "null", mobileState = "null";
			if (wifiInfo != null) {
				wifiState = new StringBuilder()
						.append(wifiInfo.isAvailable()).append(", ")
						.append(wifiInfo.isConnected()).append(", ")
						.append(wifiInfo.isConnectedOrConnecting()).toString();
			}

			if (mobileInfo != null) {
				mobileState = new StringBuilder()
						.append(mobileInfo.isAvailable()).append(", ")
						.append(mobileInfo.isConnected()).append(", ")
						.append(mobileInfo.isConnectedOrConnecting())
						.toString();
			}

			netCountry = manager.getNetworkCountryIso();
			simCountry = manager.getSimCountryIso();

			myReport.append("App ver   : ").append(appVerstring).append(", ")
					.append(appVerCodestring)

					.append("\nMODEL     : ").append(Build.MODEL)
					.append("\nDEVICE    : ").append(Build.DEVICE)
					.append("\nAPI level : ").append(Build.VERSION.SDK_INT)
					.append("\nnetCountry: ").append(netCountry)
					.append(", simCountry: ").append(simCountry)
					.append("\nNet-info  :[isAvailable],[isConnected],[isConnecting]")
					.append("\n----Wifi  : ").append(wifiState)
					.append("\n--Mobile  : ").append(mobileState)
					.append("\nIP addr   : ").append(ipAddress)
					.append("\n\n\n");

		} catch (Exception ex) {
			Logger.e(logTag, "In getDeviceInfo of About, Exception !");
			Logger.e(logTag, ex);
		}
		return myReport.toString();
	}

	@Override
	public void onClick(View view) {

		// This allows to show the device info in the same panel(TextView)
		if (GTCore.DEBUG_MODE) {
			Logger.d(logTag, "report btn clicked !");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(GTDevInfoActivity.sendReportContent).append('\n')
				.append(getDeviceInfo());
		// Each click rebuilds and replaces the whole text, so repeated clicks show a fresh report
		// rather than adding to the old one.
		reportView.setText(sb.toString());

		reportView.setTypeface(Typeface.MONOSPACE);
		// The view starts INVISIBLE from onCreate and is revealed only here.
		reportView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_about);

		this.setTitle(R.string.about);

		versionView = (TextView) this.findViewById(R.id.version);
		reportButton = (Button) this.findViewById(R.id.button1);

		reportView = (ScrollingTextView) this.findViewById(R.id.textView2);

		// Everything below sits in the try, so if the package lookup fails the button gets no
		// listener and no fetch thread starts.
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			String aboutVersionString = getString(R.string.about_version);
			versionView.setText(String.format(aboutVersionString,
					pInfo.versionName));

			reportButton.setVisibility(View.VISIBLE);
			reportView.setVisibility(View.INVISIBLE);

			reportButton.setOnClickListener(this);

			// Get the connection info after on creation
			Thread runnerThread = new Thread(new IpFetchTask(this));
			runnerThread.start();

		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(logTag, e);
		}

	}

}
