// Stands in for the Zendesk support SDK, which is not part of this build: its new request screen, a
// plain activity that says the help desk is not available.
package com.zendesk.sdk.feedback.ui;

import com.zendesk.sdk.support.SupportActivity;

public class ContactZendeskActivity extends SupportActivity {
}
