/*
 * States a sport session can be in; the constants carry no data.
 */
package egnc.moh.obdetia.health

enum class SportStatus {
    Running,
    Pause,
    End,
    None,
    Update,
}
