package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

/**
 * Function0 over the adapter; variant 0 registers the simple APDU handler and any other variant
 * transforms the NFC tag.
 */
public final class RootCardsFunction implements Function0 {
    public final int variant;
    public final RootCardsAdapter adapter;

    public RootCardsFunction(RootCardsAdapter rootCardsAdapter, int i) {
        this.variant = i;
        this.adapter = rootCardsAdapter;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return RootCardsAdapter.registerSimpleAPDULambda(this.adapter);
            default:
                return RootCardsAdapter.transformNfcTagLambda(this.adapter);
        }
    }
}
