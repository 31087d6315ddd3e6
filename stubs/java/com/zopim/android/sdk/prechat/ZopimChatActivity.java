// Stands in for the Zopim chat SDK, which is not part of this build: its chat screen, a
// plain activity that says live chat is not available.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zopim.android.sdk.api.ZopimChat;

public class ZopimChatActivity extends Activity {
    /**
     * The session config is ignored, and the screen opened only shows a notice, whereas the SDK's
     * activity runs a chat session.
     */
    public static void startActivity(Context context, ZopimChat.SessionConfig config) {
        context.startActivity(new Intent(context, ZopimChatActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Live chat is not available.");
        text.setPadding(32, 32, 32, 32);
        setContentView(text);
    }
}
