/*
 * Subclasses the AndroidX FileProvider without adding any behaviour.
 */
package egnc.moh.base.provider;

import androidx.core.content.FileProvider;

public class ShareFileProvider extends FileProvider {
}
