package egnc.moh.obdetia.nativeLib.model

/**
 * Who opened a member form; passed between pages as the ordinal.
 */
enum class PageFrom {
    BRIDGE, PWD
}
