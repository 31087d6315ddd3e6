// Stands in for the Zendesk support SDK, which is not part of this build: its request history screen, a
// plain activity that says the help desk is not available.
package com.zendesk.sdk.requests;

import com.zendesk.sdk.support.SupportActivity;

public class RequestActivity extends SupportActivity {
}
