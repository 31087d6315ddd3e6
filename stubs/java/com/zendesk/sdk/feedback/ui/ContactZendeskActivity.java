// Stands in for the Zendesk support SDK, which is not part of this build: its new request screen, a
// plain activity that says the help desk is not available.
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ContactZendeskActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The help desk is not available.");
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
    }
}
