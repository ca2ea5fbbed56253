package com.beldatec.openjpeg;

public final class R {
    private R() {
    }
}
