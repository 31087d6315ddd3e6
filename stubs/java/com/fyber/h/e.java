// Stands in for the Fyber ads SDK, which is not part of this build: a request error.
package com.fyber.h;

public class e {
}
