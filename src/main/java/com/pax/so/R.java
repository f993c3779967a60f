package com.pax.so;

public final class R {
    private R() {
    }
}
