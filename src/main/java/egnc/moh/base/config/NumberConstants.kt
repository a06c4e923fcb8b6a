/*
 * Fixed camera size constants, 415 wide by 285 high.
 */
package egnc.moh.base.config

object NumberConstants {
    const val CAMERA_WIDTH = 415
    const val CAMERA_HEIGHT = 285
}
