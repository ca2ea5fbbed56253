package com.beldatec.dni;

import java.security.PrivilegedAction;

public final class PrivilegedHttpAction implements PrivilegedAction {
    public PrivilegedHttpAction() {
    }

    @Override // java.security.PrivilegedAction
    public final Object run() {
        // The receiver is a null cast, so the call depends on launchLambda being static.
        return ((HTTPBase.Companion) null).launchLambda();
    }
}
