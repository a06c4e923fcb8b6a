/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package com.welvolor.core.camera

import androidx.core.content.FileProvider

class CameraGalleryFileProvider : FileProvider()
