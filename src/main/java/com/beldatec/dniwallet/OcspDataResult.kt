/*
 * Outcomes of an OCSP check; value is the integer code OCSP_FNMT records.
 */
package com.beldatec.dniwallet

enum class OcspDataResult(val value: Int) {
	OcspOK(0),
	InvalidModel(1),
	ExpiratedModel(2),
	NotVerifiedModel(3),
	TamperedModel(4),
	InternetError(5),
	DataEmpty(6),
	InvalidResponse(7),
	InvalidStatus(8),
}
