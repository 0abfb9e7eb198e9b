// Stand-in for android.support.v4.content.ContextCompat: only getExternalFilesDirs, handed on to Context.
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    /**
     * Always passes the call to Context.getExternalFilesDirs. The support library does that only
     * from API 19; below it, the library returns a one-element array from getExternalFilesDir.
     */
    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
