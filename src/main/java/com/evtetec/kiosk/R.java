package com.evtetec.kiosk;

public final class R {
    private R() {}
}
