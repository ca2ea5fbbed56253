package com.beldatec.dniwallet.cardScan

/** Fields the card scan counts; CAN comes first, so the best values list it first. */
enum class NFCKey { CAN, DNINUM, IDESP, TEAM, NAME, APEL1, APEL2, SEX, NATION, BIRTH, ISSUED, VALID, ISSUEA }
