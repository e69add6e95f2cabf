/*
 * Builds the screens' plain platform widgets in code: a dark column inside a scroll view, text
 * labels, cards, buttons, fields and spinners, all in one palette.
 */
package co.veldatec.activitylogger

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

object Ui {
    val BG = Color.rgb(0x12, 0x16, 0x1c)
    private val CARD = Color.rgb(0x1f, 0x26, 0x30)
    val TEXT = Color.rgb(0xec, 0xef, 0xf1)
    val SUBTLE = Color.rgb(0xb0, 0xbe, 0xc5)
    val ACCENT = Color.rgb(0x4f, 0xc3, 0xf7)
    val MUTED = Color.rgb(0x90, 0xa4, 0xae)
    val DANGER = Color.rgb(0xef, 0x53, 0x50)

    /**
     * Converts dp to pixels by screen density and truncates: 20 dp at density 2.75 gives 55 px,
     * and 14 dp gives 38 px.
     */
    private fun px(ctx: Context, dp: Int) = (dp * ctx.resources.displayMetrics.density).toInt()

    fun screen(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(BG)
        px(ctx, 20).let { setPadding(it, it, it, it) }
    }

    /**
     * Sets the top margin before adding, so that margin is the spacing between stacked rows.
     */
    fun row(parent: ViewGroup, view: View, topDp: Int) {
        gap(view, parent.context, topDp)
        parent.addView(view)
    }

    fun eyebrow(ctx: Context, text: String) = label(ctx, text.uppercase(), 12, ACCENT, true)

    /**
     * TextView.setTextSize with a bare float takes scaled pixels, so sp is honoured as named.
     */
    fun label(ctx: Context, text: String, sp: Int, color: Int, bold: Boolean = false) = TextView(ctx).apply {
        this.text = text
        textSize = sp.toFloat()
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    fun card(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(CARD)
        px(ctx, 14).let { setPadding(it, it, it, it) }
    }

    // Works before and after the view is added: the margin lives in its own layout params.
    fun gap(view: View, ctx: Context, dp: Int) {
        // Existing LinearLayout params are kept and only their top margin is changed; any other or
        // missing params are replaced by full-width, wrap-height ones.
        val params = view.layoutParams as? LinearLayout.LayoutParams
            ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = px(ctx, dp)
        view.layoutParams = params
    }

    /**
     * isAllCaps off keeps the label exactly as passed, which exact-text lookups such as the tests'
     * click rely on; a primary button swaps to dark text on the accent fill.
     */
    fun button(ctx: Context, text: String, primary: Boolean = false, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text
        isAllCaps = false
        setTextColor(if (primary) BG else TEXT)
        setBackgroundColor(if (primary) ACCENT else Color.rgb(0x37, 0x47, 0x4f))
        setOnClickListener { onClick() }
    }

    fun field(ctx: Context, hint: String, password: Boolean = false) = EditText(ctx).apply {
        this.hint = hint
        setTextColor(TEXT)
        setHintTextColor(MUTED)
        // The password variation masks what is typed.
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        else InputType.TYPE_CLASS_TEXT
    }

    fun spinner(ctx: Context, items: List<String>) = Spinner(ctx).apply {
        // Positions in the spinner match indexes in items, which callers use to map a selection
        // back to an enum value.
        adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, items)
    }

    fun scroll(ctx: Context, view: View) = ScrollView(ctx).apply {
        // A ScrollView holds a single child, so the whole column goes in as one view.
        setBackgroundColor(BG)
        addView(view)
    }
}
