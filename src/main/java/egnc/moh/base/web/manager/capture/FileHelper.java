package egnc.moh.base.web.manager.capture;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class FileHelper {
    /**
     * Returns the mime type for the extension of the given path.
     *
     * @param path the path or file name of the data
     * @return the mime type of the specified data
     */
    public static String getMimeTypeForExtension(String path) {
        String extension = path;
        // Without a dot the whole path is taken as the extension, so both "png" and "a/photo.PNG"
        // resolve through "png".
        int lastDot    = extension.lastIndexOf('.');
        if (lastDot != -1) {
            extension = extension.substring(lastDot + 1);
        }
        // Convert the extension to lower case to ensure compatibility with MimeTypeMap.
        extension = extension.toLowerCase(Locale.getDefault());
        // "3ga" is answered here without consulting MimeTypeMap.
        if (extension.equals("3ga")) {
            return "audio/3gpp";
        }
        // Null when MimeTypeMap has no type for the extension.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Get the mimetype of an URI
     *
     * @param uri uri used to query the mime type.
     * @param context context used to resolve content URIs
     * @return Allowed return {@code null}
     */
    public static String getMimeType(Uri uri, Context context) {
        // Content URIs are asked of their provider. Any other scheme is judged by the extension of
        // its path.
        return "content".equals(uri.getScheme())
            ? context.getContentResolver().getType(uri)
            : FileHelper.getMimeTypeForExtension(uri.getPath());
    }
}
