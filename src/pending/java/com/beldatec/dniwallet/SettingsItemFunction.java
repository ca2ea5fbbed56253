package com.beldatec.dniwallet;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.internal.EnumDescriptor;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

/**
 * Multi-purpose Function0; the types of both stored objects depend on the variant, and a mismatch
 * throws ClassCastException.
 */
public final class SettingsItemFunction implements Function0 {
    public final int variant;
    public final Object first;
    public final Object second;

    public SettingsItemFunction(int i, Object obj, Object obj2) {
        this.variant = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.variant;
        // Variant 0 expects a checkbox option and its view holder.
        if (i == 0) {
            return SettingsAdapter.CheckboxViewHolder.bindLambda2((SettingsItem.CheckboxOption) this.first, (SettingsAdapter.CheckboxViewHolder) this.second);
        }
        // Variant 1 expects the security activity and a String array.
        if (i == 1) {
            return SettingsSecurityActivity.handleSettingsClickLambda11((SettingsSecurityActivity) this.first, (String[]) this.second);
        }
        // Builds an enum descriptor with one element per enum constant
        EnumSerializer serializer = (EnumSerializer) this.first;
        String serialName = (String) this.second;
        Enum[] values = serializer.a;
        // The element count is taken from the constant count, so it must be set before the names
        // are added in declaration order.
        PluginGeneratedSerialDescriptor descriptor = new EnumDescriptor(serialName, values.length);
        for (Enum value : values) {
            descriptor.h(value.name());
        }
        return descriptor;
    }
}
