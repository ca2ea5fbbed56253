/*
 * Keeps lists of PrivacyId fields marked mandatory or optional, plus selections, extra field names
 * and an old list, and edits the two main lists in place. PHOTO gets special handling: copying
 * keeps it, updatePhoto adds or drops it by the pixelation level, and getDebugMode packs its
 * presence and SIGNATURE's into one integer beside that level.
 */
package com.beldatec.dniwallet

class PrivacyBlock(
    var mandatory: MutableList<PrivacyId> = mutableListOf(),
    var optional: MutableList<PrivacyId> = mutableListOf(),
    var selections: List<PrivacyId> = listOf(),
    var extraFields: List<String> = listOf(),
    var old: List<PrivacyId> = listOf()
) {

    /**
     * Replaces both lists with new copies of src's lists and puts PHOTO back into any list that
     * held it before. For example, mandatory [PHOTO] with src.mandatory [NAME, NAME] becomes
     * [NAME, PHOTO].
     */
    fun copyFromPreservingPhoto(src: PrivacyBlock) {
        val pm = mandatory.contains(PrivacyId.PHOTO)
        val pp = optional.contains(PrivacyId.PHOTO)
        var m: MutableList<PrivacyId> = mutableListOf()
        var p: MutableList<PrivacyId> = mutableListOf()
        m.addAll(src.mandatory)
        p.addAll(src.optional)
        if (pm && !m.contains(PrivacyId.PHOTO)) m.add(PrivacyId.PHOTO)
        if (pp && !p.contains(PrivacyId.PHOTO)) p.add(PrivacyId.PHOTO)
        // union of a list with itself returns a set that keeps the first-seen order, so this drops
        // duplicates without reordering.
        m = m.union(m).toMutableList()
        p = p.union(p).toMutableList()
        mandatory = m
        optional = p
    }

    fun getDebugMode(): Int {
        // low byte: face pixelation level; bit 8: photo requested; bit 9: signature requested
        var debugMode: Int = App.facePixelationLevel and 0xFF
        if (mandatory.contains(PrivacyId.PHOTO) || optional.contains(PrivacyId.PHOTO))
            // With level 3 and PHOTO in optional, this gives 3 or 256 = 259. Adding SIGNATURE
            // gives 771.
            debugMode = debugMode or (1 shl 8)
        if (mandatory.contains(PrivacyId.SIGNATURE) || optional.contains(PrivacyId.SIGNATURE))
            debugMode = debugMode or (1 shl 9)
        return debugMode
    }

    /**
     * Appends old after mandatory in a new list and leaves duplicates in place.
     */
    fun getMandatory_old(): List<PrivacyId> {
        val mand_old_merge: MutableList<PrivacyId> = mutableListOf()
        mand_old_merge.addAll(mandatory)
        mand_old_merge.addAll(old)
        return mand_old_merge
    }

    fun mandatoryToString(): String {
        return mandatory.joinToString(",") {it.getName()}
    }
    fun stringToMandatory(str : String): PrivacyBlock {
        var parsed: MutableList<PrivacyId> = mutableListOf()
        for (f in str.split(',')){
            val fn = f.trim()
            val g = if (fn.isEmpty()) null else PrivacyId.getIDFromName(fn)
            if (g != null) {
                parsed.add(g)
            }
        }
        var filtered: MutableList<PrivacyId> = mutableListOf()
        for (f in parsed) {
            if (f != PrivacyId.UNKNOWN) {
                filtered.add(f)
            }
        }
        // Clears and refills the existing list object, so anything holding a reference to it sees
        // the new content. For example, " name, ,foo" leaves [NAME].
        mandatory.clear()
        mandatory.addAll(filtered)
        return this
    }

    fun updatePhoto() {
        // A positive pixelation level takes PHOTO out of both lists. Zero or less adds it to each
        // list that lacks it.
        if (App.facePixelationLevel > 0) {
            // remove takes out only the first match, so a duplicated PHOTO would leave one copy.
            mandatory.remove(PrivacyId.PHOTO)
            optional.remove(PrivacyId.PHOTO)
        }
        else {
            if (!mandatory.contains(PrivacyId.PHOTO)) mandatory.add(PrivacyId.PHOTO)
            if (!optional.contains(PrivacyId.PHOTO)) optional.add(PrivacyId.PHOTO)
        }
    }
}
