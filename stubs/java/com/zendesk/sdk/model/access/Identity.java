// Stands in for the Zendesk support SDK, which is not part of this build: the identity of the
// user who asks for help.
package com.zendesk.sdk.model.access;

public interface Identity {
}
