// Stands in for the Facebook SDK, which is not part of this build: Graph API reply.
package com.facebook;

public class GraphResponse {
}
