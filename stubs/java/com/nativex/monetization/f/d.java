// Stands in for the NativeX monetization SDK, which is not part of this build: an ad placement.
package com.nativex.monetization.f;

public enum d {
    Main_Menu_Screen
}
