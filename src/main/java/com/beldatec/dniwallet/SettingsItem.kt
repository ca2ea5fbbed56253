package com.beldatec.dniwallet

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.FontRes

/**
 * Define todos los tipos de elementos que pueden aparecer
 * en la lista de configuración.
 *
 * Esta clase `sealed` actúa como una jerarquía de elementos de UI.
 * Cada tipo permite representar un componente distinto dentro
 * del `SettingsAdapter`, desde una simple cabecera hasta una
 * opción con estado o un checkbox complejo.
 *
 * Ventajas de este enfoque:
 * - Centraliza todos los tipos posibles de elementos de la lista.
 * - Permite usar `when` de forma exhaustiva en el adapter.
 * - Facilita añadir nuevos componentes sin modificar la estructura base.
 */
sealed class SettingsItem {

    /**
     * Representa una cabecera de sección.
     *
     * Se usa para agrupar visualmente bloques de ajustes,
     * por ejemplo: "Ajustes de pantalla", "Tema", "Idioma".
     *
     * @property title Texto que se mostrará como cabecera.
     */
    data class SectionHeaderOption(
        val title: String
    ) : SettingsItem()

    /**
     * Representa una opción de texto simple.
     *
     * Es el elemento más básico de menú y se utiliza
     * para acciones o ajustes de una sola línea.
     *
     * @property title Texto principal del elemento.
     * @property subtitle Texto secundario opcional que aparece debajo del título.
     * @property iconRes Icono opcional que se muestra al inicio del elemento.
     * @property showIndicator Indica si debe mostrarse el chevron lateral.
     * @property onClick Acción ejecutada al pulsar el elemento.
     */
    data class Option(
        val title: String,
        val subtitle: String? = null,
        val iconRes: Int? = null,
        val showIndicator: Boolean = true,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa una opción con título a la izquierda
     * y valor secundario a la derecha.
     *
     * Se usa para mostrar información rápida del estado actual
     * de un ajuste, por ejemplo: idioma, versión o formato.
     *
     * @property title Texto principal del elemento.
     * @property value Valor actual que se mostrará en la zona derecha.
     * @property onClick Acción opcional al tocar el elemento.
     */
    data class ValueOption(
        val title: String,
        val value: String,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa un texto final o informativo.
     *
     * Suele colocarse al final de una sección para mostrar
     * una nota, aviso o descripción adicional.
     *
     * @property text Texto que se mostrará en el pie.
     * @property textSizeSp Tamaño del texto en unidades `sp`.
     * @property onClick Acción opcional al tocar el elemento.
     */
    data class FooterOption(
        val text: String,
        val textSizeSp: Float = 13f,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa una opción tipo interruptor.
     *
     * Muestra un título y un switch para activar
     * o desactivar un ajuste.
     *
     * @property title Texto principal del elemento.
     * @property subtitle Texto secundario opcional.
     * @property isChecked Estado inicial del switch.
     * @property onToggle Listener compartido que notifica cualquier cambio del interruptor.
     *
     * Nota:
     * - Si [subtitle] es nulo, la descripción se desactiva.
     */    data class SwitchOption(
        val title: String,
        val subtitle: String? = null,
        val isChecked: Boolean = true,
        val onToggle: (Boolean) -> Unit
    ) : SettingsItem()

    /**
     * Representa una opción tipo checkbox de tres estados
     * (típico de un "Seleccionar todo").
     *
     * Estados posibles:
     * - OFF: ninguno seleccionado.
     * - ON: todos seleccionados.
     * - MIXED: estado parcial o "indeterminado".
     *
     * @property title Texto principal del elemento.
     * @property checkedIconRes Icono a mostrar cuando está en estado ON.
     * @property uncheckedIconRes Icono a mostrar cuando está en estado OFF.
     * @property mixedIconRes Icono a mostrar cuando está en estado MIXED.
     * @property indicatorSizeDp Tamaño del icono del checkbox.
     */
    data class CheckboxOption(
        val title: String,
        val checkedIconRes: Int = R.drawable.checkbox_on,
        val uncheckedIconRes: Int = R.drawable.checkbox_off,
        val mixedIconRes: Int = R.drawable.checkbox_mixed,

        val textSizeSp: Float = 19f,

        val textIndentDp: Int = 0,//margen izquierdo

        val verticalPaddingDp: Int = 2,//espacio vertical

        val bottomSpacingDp: Int  = 0,//espacio inferior

        val indicatorSizeDp: Int = 36,//+ tamaño

        val endPaddingDp: Int = 0, //- espacio

        val indicatorEndMarginDp: Int = 0,//+ espacio a la derecha
        var state: CheckboxState,
        val onToggle: (Boolean) -> Unit
    ) : SettingsItem()

    /**
     * Only CheckboxOption uses these states, and it declares its state as var while every other
     * property is val. That lets the adapter change the state on an existing item in place.
     * Because it is a data class, equals and hashCode include state, so a CheckboxOption that
     * changes state no longer compares equal to a copy taken before the change. Any code that
     * compares items by equality, or keeps them in hashed collections, will see the mutated object
     * as a different value. Be careful when adding states to this enum, because any exhaustive
     * when over CheckboxState will stop compiling until the new state is handled.
     */
    enum class CheckboxState {
        // ON, OFF and MIXED map one to one onto checkedIconRes, uncheckedIconRes and mixedIconRes
        // in CheckboxOption. MIXED has its own icon, but onToggle only carries a Boolean, so the
        // callback can report on or off and never the mixed state itself. A MIXED checkbox
        // therefore has to resolve to one of the two when it is toggled.
        ON,     // All selected
        OFF,    // None selected
        MIXED   // Indeterminate
    }

    /**
     * Representa un bloque de cabecera compuesto por
     * una imagen junto a un texto.
     *
     * Se usa para destacar una opción principal o un acceso rápido
     * con identidad visual propia.
     *
     * @property imageRes Recurso drawable mostrado en la izquierda.
     * @property iconSizeDp Tamaño de la imagen en unidades `dp`.
     * @property iconTint Color opcional aplicado al icono.
     * @property text Texto principal mostrado junto a la imagen.
     * @property font Información tipográfica usada para pintar el texto.
     * @property mirrorInRtl Indica si la imagen debe invertirse en modo RTL.
     * @property showIndicator Indica si se muestra el chevron lateral.
     * @property onClick Acción ejecutada al pulsar la cabecera completa.
     */
    data class TextHeaderOption(
        val imageRes: Int,
        val iconSizeDp: Float = 44f,
        @param:ColorInt val iconTint: Int? = Color.parseColor("#FFFFFF"),
        val text: String,
        val font: FontSpec = FontSpec(),
        val mirrorInRtl: Boolean = true,
        val showIndicator: Boolean = false,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa una cabecera basada solo en imagen.
     *
     * Es útil cuando el bloque no necesita texto y debe ocupar
     * toda la opción con un recurso visual destacado.
     *
     * @property imageRes Recurso drawable a mostrar.
     * @property onClick Acción opcional al pulsar la imagen.
     */
    data class ImageHeaderOption(
        val imageRes: Int,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa un bloque de imagen con más control sobre
     * su tamaño, escalado, descripción y comportamiento.
     *
     * Puede usarse:
     * - con un recurso drawable mediante [imageRes]
     * - con un bitmap ya cargado mediante [bitmap]
     *
     * Si se proporcionan ambos, se prioriza [bitmap].
     *
     * @property imageRes Recurso drawable opcional.
     * @property bitmap Bitmap ya listo para mostrar.
     * @property contentDescription Descripción accesible del contenido.
     * @property widthDp Ancho fijo opcional de la imagen.
     * @property heightDp Alto fijo opcional de la imagen.
     * @property scaleType Tipo de escalado aplicado a la imagen.
     * @property zoomable Indica si se activará la capa táctil de zoom/gestos.
     * @property onClick Acción opcional al tocar la imagen.
     */
    data class ImageViewOption(
        val imageRes: Int = -1,
        val bitmap: Bitmap? = null,
        val contentDescription: CharSequence? = null,
        val widthDp: Int? = null,
        val heightDp: Int? = null,
        val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
        val zoomable: Boolean = false,
        val onClick: (() -> Unit)? = null
    ) : SettingsItem()

    /**
     * Representa un campo de texto editable.
     *
     * El layout puede reaccionar al ciclo de vida del adapter
     * para iniciar y detener las escuchas del `TextWatcher`
     * de forma controlada.
     *
     * @property id Identificador numérico único del campo dentro del adapter.
     * @property text Texto actual mostrado en el campo.
     * @property placeholder Texto orientativo cuando el campo está vacío.
     * @property font Información tipográfica usada en el texto y el hint.
     * @property minLines Número mínimo visible de líneas.
     * @property maxLines Número máximo de líneas hasta activar scroll.
     * @property onTextChanged Callback invocado cuando cambia el contenido.
     */
    data class TextFieldOption(
        val id: Long,
        val text: String,
        val placeholder: String? = null,
        val font: FontSpec = FontSpec(sizeSp = 23f),
        val minLines: Int = 1,
        val maxLines: Int = 6,
        val onTextChanged: ((Long, String) -> Unit)? = null
    ) : SettingsItem() {
        /**
         * Construction fails fast here, so a bad line configuration throws
         * IllegalArgumentException when the item is built rather than later when it is laid out.
         * Both checks together keep 1 <= minLines <= maxLines. For example, minLines = 3 with the
         * default maxLines = 6 passes, while minLines = 0 or minLines = 4 with maxLines = 2
         * throws.
         */
        init {
            // Zero or negative values are rejected, so the field always reserves at least one
            // visible line.
            require(minLines >= 1) { "minLines debe ser >= 1" }
            // Equal values are allowed. For example, minLines = maxLines = 1 gives a fixed
            // single-line height, and the only check is that the upper bound never falls below the
            // lower one.
            require(maxLines >= minLines) { "maxLines debe ser >= minLines" }
        }
    }

    /**
     * Representa un campo deslizante para ajustar un valor.
     *
     * Puede mostrar un icono al inicio del track y
     * un tooltip con el valor seleccionado al arrastrar.
     *
     * @property value Valor actual del slider.
     * @property valueFrom Valor mínimo permitido.
     * @property valueTo Valor máximo permitido.
     * @property stepSize Tamaño del paso entre valores válidos.
     * @property imageRes Recurso drawable opcional para el icono inicial.
     * @property onValueChanged Callback invocado cuando cambia el valor.
     */
    data class SliderOption(
        val value: Float,
        val valueFrom: Float = 0f,
        val valueTo: Float = 1f,
        val stepSize: Float = 0.05f,
        val imageRes: Int = -1,
        val onValueChanged: (Float) -> Unit
    ) : SettingsItem()

    /**
     * Especifica cómo se debe renderizar el texto dentro
     * de elementos tipográficos del adapter.
     *
     * Se usa en componentes que permiten texto editable,
     * placeholder o etiquetas con personalización de tipografía.
     *
     * @property fontRes Fuente de recurso opcional.
     * @property typeface Typeface ya cargado, que tiene prioridad sobre [fontRes].
     * @property sizeSp Tamaño del texto en unidades `sp`.
     * @property style Estilo tipográfico compatible con [android.graphics.Typeface].
     * @property letterSpacing Espaciado entre letras opcional.
     * @property allCaps Indica si el texto debe mostrarse en mayúsculas.
     */

    data class FontSpec(
        @param:FontRes val fontRes: Int? = null,
        val typeface: Typeface? = null,
        val sizeSp: Float? = 30f,
        val style: Int = Typeface.NORMAL,
        val letterSpacing: Float? = null,
        val allCaps: Boolean = false
    )
}

/**
 * Maps true to ON and false to OFF for checkbox items.
 */
fun Boolean.toCheckboxState() : SettingsItem.CheckboxState {
    return if(this) SettingsItem.CheckboxState.ON else SettingsItem.CheckboxState.OFF
}
