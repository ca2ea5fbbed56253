/*
 * Edits which document fields are redacted, kept as a comma-separated list of PrivacyId names and
 * shown as two checkbox groups (front and back), each headed by a master checkbox. buildItems
 * takes the default field lists for the current NFC type and seeds the draft from
 * App.redactCustomTemplate when it is non-blank. It lays out the rows so that each group's items
 * sit in a contiguous range. Every toggle edits one set shared by the row lambdas, rewrites
 * draftHiddenCsv, syncs the row states and notifies only the affected rows with a "state" payload.
 * Nothing is stored until OK runs saveRedactSettings; Cancel drops the draft.
 */
package com.beldatec.dniwallet

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.beldatec.dniwallet.SettingsItem.CheckboxOption
import com.beldatec.dniwallet.SettingsItem.CheckboxState
import com.beldatec.dniwallet.SettingsItem.FooterOption

class SettingsRedactDataActivity : BaseActivity() {

    // ── UI ──────────────────────────────────────────────────────────────────
    private lateinit var dwNavigationView: DWNavigationView
    private lateinit var recyclerView: RecyclerView
    /**
     * Notify calls use positions computed from uiItems, the list handed to this adapter, so the
     * two must stay in the same order.
     */
    private lateinit var adapter: SettingsAdapter

    // ── Modelo de la pantalla ───────────────────────────────────────────────
    private val uiItems = mutableListOf<SettingsItem>()

    // Campos ocultables por defecto según plantilla personalizada
    private var draftHiddenCsv: String = ""

    // Índices delimitados para FRENTE y REVERSO (solo ITEMS, sin el MASTER)
    private var frontStart = -1; private var frontCount = 0
    /**
     * Start is the index of the first item row after its master, and count is the number of item
     * rows. Example: a footer at 0 and a front master at 1, followed by three front fields, gives
     * frontStart 2 and frontCount 3. The back master then sits at 5, so backStart is 6.
     */
    private var backStart  = -1; private var backCount  = 0

    // Referencias a los MASTER para actualizar estado (ON/OFF/MIXED)
    private var masterFront: SettingsItem.CheckboxOption? = null
    /**
     * The masters are kept so toggles can set their state directly; their adapter position is
     * still found by identity when notifying.
     */
    private var masterBack: SettingsItem.CheckboxOption? = null

    // ── Ciclo de vida ───────────────────────────────────────────────────────
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_security_settings)

        dwNavigationView = findViewById(R.id.navView)
        dwNavigationView.setTexts(
            getString(R.string.Cancel),
            getString(R.string.OK),
            getString(R.string.redact_data)
        )
        dwNavigationView.leftBtn.setOnClickListener { finish() }
        dwNavigationView.rightBtn.setOnClickListener { saveRedactSettings() }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // Sin animaciones de cambio y con todas las duraciones a cero
        (recyclerView.itemAnimator as? SimpleItemAnimator)?.apply {
            supportsChangeAnimations = false
            changeDuration = 0
            addDuration = 0
            removeDuration = 0
            moveDuration = 0
        }

        // Construir ítems (con secciones y listeners)
        uiItems.clear()
        uiItems.addAll(buildItems())

        adapter = SettingsAdapter(uiItems)
        recyclerView.adapter = adapter

        adjustLayout()
    }

    fun adjustLayout() {
        dwNavigationView.adjustLayout()
    }

    // ── Construcción de la lista cabeceras + checkboxes + footers ───────────
    private fun buildItems(): List<SettingsItem> {
        // Names that map to PrivacyId.UNKNOWN are dropped, so rows exist only for recognised
        // fields. A null nfcModel passes a null type to RedactFields.
        val frontToRedact: List<PrivacyId> =
            RedactFields.fieldsFrontToRedact(App.nfcModel?.nfcType).split(',')
                .map { PrivacyId.getIDFromName(it.trim()) }
                .filter { it != PrivacyId.UNKNOWN }

        val backToRedact: List<PrivacyId> =
            RedactFields.fieldsBackToRedact(App.nfcModel?.nfcType).split(',')
                .map { PrivacyId.getIDFromName(it.trim()) }
                .filter { it != PrivacyId.UNKNOWN }

        // A non-blank saved template wins. Otherwise the draft starts with every front and back
        // field hidden, e.g. front [A, B] and back [C] give "A,B,C".
        draftHiddenCsv = App.redactCustomTemplate.takeIf { !it.isNullOrBlank() }
            ?: (frontToRedact + backToRedact).joinToString(",") { it.getName() }


        // Every toggle lambda below captures this one set. Any id in it that belongs to neither
        // group is never touched by toggles and stays in each rewritten CSV.
        val set  = parseCsv(draftHiddenCsv).toMutableSet()
        val list = mutableListOf<SettingsItem>()

        list += FooterOption(getString(R.string.redact_options_footer), 20f)

        // Sección frente
        list += CheckboxOption(
            title = getString(R.string.redact_front),
            textIndentDp = 4,
            state = computeStateForMaster(frontToRedact, set),
            onToggle = { applyFrontGroupToggle(set, frontToRedact, checked = it) }
        ).also { master -> masterFront = master }


        // This is read after the master is appended, so the front range excludes the master row.
        frontStart = list.size
        for (id in frontToRedact) {
            list += CheckboxOption(
                title = resolvePrivacyLabel(id),
                textIndentDp = 26,
                state = if (id in set) CheckboxState.ON else CheckboxState.OFF,
                onToggle = { applyFrontItemToggle(set, id, checked = it, fieldsFront = frontToRedact) }
            )
        }
        // This is zero when the type has no front fields; the group toggle then only refreshes the
        // master.
        frontCount = list.size - frontStart

        list += CheckboxOption(
            title = getString(R.string.redact_back),
            textIndentDp = 4,
            state = computeStateForMaster(backToRedact, set),
            onToggle = { applyBackGroupToggle(set, backToRedact, checked = it) }
        ).also { master -> masterBack = master }

        backStart = list.size
        for (id in backToRedact) {
            list += CheckboxOption(

                title = resolvePrivacyLabel(id),
                textIndentDp = 26,
                state = if (id in set) CheckboxState.ON else CheckboxState.OFF,
                onToggle = { applyBackItemToggle(set, id, checked = it, fieldsBack = backToRedact) }
            )
        }
        backCount = list.size - backStart


        list += FooterOption(getString(R.string.redact_back_footer), 15f)

        return list
    }

    // ── Lógica: maestro (grupo completo) + ítems ────────────────────────────
    private fun applyFrontGroupToggle(
        hidden: MutableSet<PrivacyId>,
        fieldsFront: List<PrivacyId>,
        checked: Boolean
    ) {
        // The master state is recomputed below rather than copied from checked. For an empty group
        // this gives OFF even after checking.
        if (checked) hidden.addAll(fieldsFront) else hidden.removeAll(fieldsFront)
        draftHiddenCsv = hidden.joinToString(",") { it.getName() }

        // Marca/desmarca todos los ítems del FRENTE (en la lista)
        for (i in 0 until frontCount) {
            // Rows are addressed through the recorded range, so uiItems must not be reordered or
            // resized after buildItems.
            val row = uiItems[frontStart + i]
            if (row is CheckboxOption) row.state = if (checked) CheckboxState.ON else CheckboxState.OFF
        }

        // Actualiza el estado del maestro
        masterFront?.state = computeStateForMaster(fieldsFront, hidden)

        // Refresca solo la región del grupo + header
        val masterIdx = uiItems.indexOfFirst { it === masterFront }
        // If the master is not found by identity, neither the master nor the item rows are
        // refreshed, although the set and the row states have already changed.
        if (masterIdx >= 0) {
            // The "state" payload asks the adapter for a partial rebind of these positions instead
            // of a full one.
            adapter.notifyItemChanged(masterIdx, "state")
            if (frontCount > 0) adapter.notifyItemRangeChanged(frontStart, frontCount, "state")
        }
    }

    private fun applyBackGroupToggle(
        hidden: MutableSet<PrivacyId>,
        fieldsBack: List<PrivacyId>,
        checked: Boolean
    ) {
        if (checked) hidden.addAll(fieldsBack) else hidden.removeAll(fieldsBack)
        draftHiddenCsv = hidden.joinToString(",") { it.getName() }

        for (i in 0 until backCount) {
            val row = uiItems[backStart + i]
            if (row is CheckboxOption) row.state = if (checked) CheckboxState.ON else CheckboxState.OFF
        }

        masterBack?.state = computeStateForMaster(fieldsBack, hidden)
        val masterIdx = uiItems.indexOfFirst { it === masterBack }
        if (masterIdx >= 0) {
            adapter.notifyItemChanged(masterIdx, "state")
            if (backCount > 0) adapter.notifyItemRangeChanged(backStart, backCount, "state")
        }
    }

    private fun applyFrontItemToggle(
        hidden: MutableSet<PrivacyId>,
        id: PrivacyId,
        checked: Boolean,
        fieldsFront: List<PrivacyId>
    ) {
        // Only the master row is notified afterwards; the tapped item row is not rebound here.
        if (checked) hidden.add(id) else hidden.remove(id)
        draftHiddenCsv = hidden.joinToString(",") { it.getName() }

        // Recalcula estado del maestro del FRENTE
        masterFront?.state = computeStateForMaster(fieldsFront, hidden)
        val masterIdx = uiItems.indexOfFirst { it === masterFront }
        if (masterIdx >= 0) adapter.notifyItemChanged(masterIdx, "state")
    }

    private fun applyBackItemToggle(
        hidden: MutableSet<PrivacyId>,
        id: PrivacyId,
        checked: Boolean,
        fieldsBack: List<PrivacyId>
    ) {
        if (checked) hidden.add(id) else hidden.remove(id)
        draftHiddenCsv = hidden.joinToString(",") { it.getName() }

        masterBack?.state = computeStateForMaster(fieldsBack, hidden)
        val masterIdx = uiItems.indexOfFirst { it === masterBack }
        if (masterIdx >= 0) adapter.notifyItemChanged(masterIdx, "state")
    }

    // Estado del maestro según cuántos de su grupo están en el Set
    private fun computeStateForMaster(
        groupFields: List<PrivacyId>,
        hidden: Set<PrivacyId>
    ): CheckboxState {
        // For example, a group of 3 with 2 hidden gives onCount 2, which is MIXED.
        val onCount = groupFields.count { it in hidden }
        return when {
            // An empty group yields OFF, because this branch matches before the size comparison.
            onCount == 0              -> CheckboxState.OFF
            onCount == groupFields.size -> CheckboxState.ON
            else                      -> CheckboxState.MIXED
        }
    }

    // Trae el nombre bonito del PrivacyId desde strings (p_<NAME>)
    @SuppressLint("DiscouragedApi")
    private fun resolvePrivacyLabel(id: PrivacyId): String {
        val key = "p_${id.name}"
        val resId = resources.getIdentifier(key, "string", packageName)
        // getIdentifier returns 0 when no p_<NAME> string resource exists, and the enum's toString
        // is shown instead.
        return if (resId != 0) getString(resId) else id.toString()
    }

    // ── Acciones de cabecera ────────────────────────────────────────────────
    private fun saveRedactSettings() {
        // The REDACT_CUSTOM template is selected on every save, even when the draft equals the
        // defaults. The template is assigned before setRenderPrivacyBlock and the preview request,
        // so both see the new state.
        App.redactCustomTemplate = draftHiddenCsv
        val template = RedactTemplate.REDACT_CUSTOM
        App.redactTemplate = template
        template.setRenderPrivacyBlock()
        DniActivity.requestPreviewRender()

        // The activity closes only after the preview render has been requested.
        finish()
    }
}
