package com.beldatec.dniwallet

/**
 * Key name for the scanned QR code value.
 */
const val QR_CODE = "QR_CODE"
