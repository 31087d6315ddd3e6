// Stands in for the Zendesk support SDK, which is not part of this build: the settings of the
// contact form, which the app subclasses for the subject of a new request.
package com.zendesk.sdk.model.request;

public abstract class BaseZendeskFeedbackConfiguration {
    public abstract String getRequestSubject();
}
