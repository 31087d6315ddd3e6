// Stands in for the NativeX monetization SDK, which is not part of this build: details of an ad.
package com.nativex.monetization.i;

public class a_2 {
}
