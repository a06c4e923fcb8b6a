package egnc.moh.routines.sport.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Custom `InteractionSource`
 *
 * this class is used to remove clickable ripple effect
 */
class NoRippleInteractionSource : MutableInteractionSource {
    /**
     * Collectors never receive anything, since emitted interactions are never stored.
     */
    override val interactions: Flow<Interaction> = emptyFlow()
    override suspend fun emit(interaction: Interaction) {}
    /**
     * Returning true reports each interaction as accepted while discarding it.
     */
    override fun tryEmit(interaction: Interaction) = true
}
