package com.beldatec.dniwallet

/**
 * Maps true to ON and false to OFF for checkbox items.
 */
fun Boolean.stateBoolean() : SettingsItem.CheckboxState {
    return if(this) SettingsItem.CheckboxState.ON else SettingsItem.CheckboxState.OFF
}
