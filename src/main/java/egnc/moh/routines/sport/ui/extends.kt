/*
 * Adds a click handler with no visual press feedback by wrapping clickable inside composed with a
 * null indication and an interaction source that drops every interaction.
 */
package egnc.moh.routines.sport.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.debugInspectorInfo

/**
 *  remove clickable ripple effect
 *
 * @param onClick click listener
 */
@SuppressLint("ModifierFactoryUnreferencedReceiver")
fun Modifier.click(onClick:() -> Unit): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        // These entries only feed debug inspection and reuse clickable's names; they don't change
        // behaviour.
        name = "clickable"
        properties["enabled"] = true
        properties["onClickLabel"] = null
        properties["role"] = null
        properties["onClick"] = onClick
    }
) {
    Modifier.clickable(
        interactionSource = NoRippleInteractionSource(),
        indication = null,
        onClick = onClick
    )
}
