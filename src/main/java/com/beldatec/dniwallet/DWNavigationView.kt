package com.beldatec.dniwallet

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmOverloads

class DWNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var leftBtn: TextView
    var caption: TextView
    var rightBtn: TextView
	var colorLink: Int = Color.parseColor("#0A84FF")
    init {
        orientation = VERTICAL
		setBackgroundColor(ContextCompat.getColor(context, R.color.black))
        LayoutInflater.from(context).inflate(R.layout.dw_navigation_view, this, true)

        leftBtn = findViewById(R.id.leftBtn)
        rightBtn = findViewById(R.id.rightBtn)
        caption = findViewById(R.id.caption)
        adjustLayout()
    }

    fun addIconButton(
        @DrawableRes iconRes: Int,
        contentDescription: CharSequence? = null,
        anchor: View = rightBtn,
        side: String = "start", // "start" = a la izquierda del botón ancla, "end" = a la derecha
        @ColorInt tintColor: Int = colorLink,
        sizeDp: Float = 24f,
        marginDp: Float = 16f,
        onClick: (() -> Unit)? = null
    ): AppCompatImageButton {
        // 1) Obtener el ConstraintLayout padre del botón ancla
        val parentLayout = anchor.parent as ConstraintLayout

        // 2) Convertir tamaño y margen a píxeles
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
        val marginPx = (marginDp * resources.displayMetrics.density).toInt()

        // 3) Crear y configurar el botón de icono
        val iconButton = AppCompatImageButton(context).apply {
            id = View.generateViewId()
            background = null
            minimumWidth = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Aplicar VectorDrawable en modo compatible
            val drawable = AppCompatResources.getDrawable(context, iconRes)
            setImageDrawable(drawable?.mutate())
            this.drawable?.setTint(tintColor)
            translationY = anchor.translationY
            isClickable = true
            isFocusable = true
            contentDescription?.let { this.contentDescription = it }
        }
        anchor.also {
            onClick?.let { action ->
                iconButton.setOnClickListener { action() }
            }
        }

        // 4) Preparar LayoutParams en ConstraintLayout
        val lp = ConstraintLayout.LayoutParams(sizePx, sizePx)
        if (side.equals("start", ignoreCase = true)) {
            // Colocar a la izquierda del botón ancla
            lp.endToStart = anchor.id
            lp.marginEnd = marginPx
        } else {
            // Colocar a la derecha del botón ancla
            lp.startToEnd = anchor.id
            lp.marginStart = marginPx
        }
        // Ambos en cadena vertical con el ancla
        lp.topToTop = anchor.id
        lp.bottomToBottom = anchor.id

        // 5) Agregar el botón al ConstraintLayout padre
        parentLayout.addView(iconButton, lp)

        return iconButton
    }

    fun adjustLayout(captionSize: Float = 32f, leftBtnSize: Float = 17f) {
        val (scaleX, scaleY) = ScaleXY()
        caption.setTextSize(captionSize * scaleY)
        val paddingNotch = (24 * caption.resources.displayMetrics.density * scaleY).toInt()
        caption.setPadding(0, paddingNotch, 0, 0)
        val buttonSize = leftBtnSize * scaleY
        leftBtn.setTextSize(buttonSize)
        rightBtn.setTextSize(if (rightBtn.text == "+") 33f * scaleY else buttonSize)
    }

    fun setIconRightButton(
        @DrawableRes iconDrawableRes: Int,
        contentDescription: CharSequence? = null,
        @ColorInt colorFilterRight: Int = leftBtn.currentTextColor,
        sizeDp: Float = 24f,
        paddingDp: Float = 15f,                  // Padding desde el borde derecho (end)
        onClick: (() -> Unit)? = null
    ): AppCompatImageButton {
        // 1) Obtener el ConstraintLayout padre de leftBtn
        val parentConstraint = leftBtn.parent as? ConstraintLayout
			?: throw IllegalStateException("El padre debe ser ConstraintLayout")

        // 2) Tamaño del icono en píxeles
        val sizePx = (sizeDp * resources.displayMetrics.density).toInt()
		val paddingPx = (paddingDp * resources.displayMetrics.density).toInt()

        // 3) Crear el ImageButton
        val iconButton = AppCompatImageButton(context).apply {
            id = View.generateViewId()
            background = null
			minimumWidth = 0
			minimumHeight = 0
            setPadding(0, 0, 0, 0)
			scaleType = ImageView.ScaleType.CENTER_INSIDE
			// Aplicar VectorDrawable en modo compatible
			val drawable = AppCompatResources.getDrawable(context, iconDrawableRes)
			setImageDrawable(drawable?.mutate())
			this.drawable?.setTint(colorFilterRight)
			translationY = leftBtn.translationY
			isClickable = true
			isFocusable = true
            // Descripción de accesibilidad
            contentDescription?.let { this.contentDescription = it }
        }
        leftBtn.also {
            onClick?.let { action ->
                iconButton.setOnClickListener { action() }
            }
        }

        // 4) Configurar LayoutParams
        val lp = ConstraintLayout.LayoutParams(sizePx, sizePx).apply {
            // Alinear a la derecha (end) al borde del padre
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID  // <-- Clave para alinear al borde
            marginEnd = paddingPx               // <-- Margen desde el borde
            // Centrado vertical con leftBtn
            topToTop = leftBtn.id
            bottomToBottom = leftBtn.id
        }

        // 5) Agregar el icono al padre
        parentConstraint.addView(iconButton, lp)

        return iconButton
    }

    fun setTextPlus(leftBtnTxt: String, captionTxt: String) {
        leftBtn.text = leftBtnTxt
        rightBtn.text = "+"
        caption.text = captionTxt
        adjustLayout()
    }

    fun setTexts(leftBtnTxt: String, rightBtnTxt: String, captionTxt: String) {
        leftBtn.text = leftBtnTxt
        rightBtn.text = rightBtnTxt
        caption.text = captionTxt
        adjustLayout()
    }
}
