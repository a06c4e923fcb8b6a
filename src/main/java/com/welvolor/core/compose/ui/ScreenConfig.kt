/*
 * Holds one process-wide set of screen values in a lazily created singleton: width, height and
 * horizontal/vertical levels. Companion functions overwrite these values and companion getters
 * read them back.
 */
package com.welvolor.core.compose.ui

import kotlin.jvm.JvmStatic

class ScreenConfig private constructor() {

  private var width = 375
  private var height = 812
  /**
   * Starts at -1, the same level that comfortable() sets.
   */
  private var horizontal = -1
  private var vertical = -1

  companion object {
    @JvmStatic
    val instance: ScreenConfig by lazy { ScreenConfig() }

    @JvmStatic
    fun config(width: Int = 375, height: Int = 812) {
      this.instance.apply {
        this.width = width
        this.height = height
      }
    }

    fun compat() {
      this.instance.apply {
        this.horizontal = -2
        this.vertical = -2
      }
    }

    fun comfortable() {
      this.instance.apply {
        this.horizontal = -1
        this.vertical = -1
      }
    }

    fun standard() {
      this.instance.apply {
        this.horizontal = 0
        this.vertical = 0
      }
    }

    @JvmStatic
    val horizontal: Int get() = this.instance.horizontal

    @JvmStatic
    val vertical: Int get() = instance.vertical

    @JvmStatic
    val width: Int get() = this.instance.width

    @JvmStatic
    val height: Int get() = this.instance.height
  }
}
