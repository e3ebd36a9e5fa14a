/*
 * Shows a PUK screen. onCreate fills the title and intro text with the app name, clears the status
 * and message lines, and wires the OK button to a PukResetClickListener built with this activity.
 * It also stores the BUNDLE_PIN_KEY extra in pin. The static getters take the instance explicitly
 * and return its private views, so code outside the class can reach them.
 */
package com.lorvalia.gtpin;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import unnamed.PukResetClickListener;

public class PukDisplayActivity extends FragmentActivity {

    private TextView pinView;
    private TextView statusView;
    private TextView messageView;

    private Button okButton;
    public String pin;
    public static final String BUNDLE_PIN_KEY = "BUNDLE_PIN_KEY";

    public static TextView getStatusView(PukDisplayActivity instance) {
        return instance.statusView;
    }
    public static TextView getMessageView(PukDisplayActivity instance) {
        return instance.messageView;
    }
    public static TextView getPinView(PukDisplayActivity instance) {
        return instance.pinView;
    }
    public static Button getOkButton(PukDisplayActivity instance) {
        return instance.okButton;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puk_display_view);
        setTitle(this.getString(R.string.puk_display_title));
        TextView title = (TextView)findViewById(R.id.puk_display_info);
        title.setText(String.format(getString(R.string.puk_display_waken), getString(R.string.app_name)));
        pinView = (TextView)findViewById(R.id.puk_display_key);
        okButton = (Button)findViewById(R.id.puk_display_ok_btn);
        okButton.setOnClickListener(new PukResetClickListener(this));
        statusView = (TextView)findViewById(R.id.puk_display_status);
        messageView = (TextView)findViewById(R.id.puk_display_message);
        statusView.setText("");
        messageView.setText("");
        // getStringExtra yields null when the launching intent has no BUNDLE_PIN_KEY extra. The
        // value is only stored here, not shown in pinView.
        pin = getIntent().getStringExtra(BUNDLE_PIN_KEY);

    }
}
