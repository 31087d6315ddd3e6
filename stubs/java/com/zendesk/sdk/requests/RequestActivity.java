// Stands in for the Zendesk support SDK, which is not part of this build: its request history screen, a
// plain activity that says the help desk is not available.
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The help desk is not available.");
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
    }
}
