/*
 * Subclasses FileProvider unchanged, so the picker has a provider class of its own.
 */
package com.welvolor.core.multipicker.selectpic;

import androidx.core.content.FileProvider;

public class GalleryPickerFileProvider extends FileProvider {
}
