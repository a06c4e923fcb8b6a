/*
 * Turns parts of a TextView's current text into clickable spans, each pair naming a substring and
 * the listener it calls. Both extension functions pass their arguments to makeLinksOf, which
 * copies the text into a SpannableString, adds a span per match, sets LinkMovementMethod and
 * writes the text back.
 */
package egnc.moh.base

import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

/**
 * Makes the first occurrence of each link text in the TextView clickable, underlined.
 */
fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener?>) {
    makeLinks(this, arrayOf(*links), true, null)
}

/**
 * colorLink is an ARGB value such as 0xFF9D9EA0; null keeps the TextView's link colour.
 */
fun TextView.makeLinks(links: Array<Pair<String, View.OnClickListener?>>, underlineText: Boolean = true, colorLink: Long? = null) {
    makeLinks(this, links, underlineText, colorLink)
}

/**
 * The array extension compiles to the same JVM signature as this function, so without a separate
 * JVM name the two would clash.
 */
@JvmName("makeLinksOf")
fun makeLinks(textView: TextView, links: Array<Pair<String, View.OnClickListener?>>, underlineText: Boolean, colorLink: Long?) {
    val spannable = SpannableString(textView.text)
    links.forEach { (text, listener) ->
        val start = spannable.indexOf(text)
        // An empty link text, or one not in the text, is skipped rather than spanning an empty or
        // negative range.
        if (text.isEmpty() || start < 0) return@forEach
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                listener?.onClick(widget)
            }

            override fun updateDrawState(ds: TextPaint) {
                // toInt keeps the low 32 bits of colorLink, which hold the full ARGB value.
                ds.color = colorLink?.toInt() ?: textView.linkTextColors.defaultColor
                ds.isUnderlineText = underlineText
            }
        }, start, start + text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Without this movement method taps never reach the spans.
    textView.movementMethod = LinkMovementMethod.getInstance()
    textView.setText(spannable, TextView.BufferType.SPANNABLE)
}
