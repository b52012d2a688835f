// Stand-in for the Flutter embedding (io.flutter): an error envelope decoded into an exception.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FlutterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public final String code;
    public final Object details;

    public FlutterException(@NonNull String code, @Nullable String message, @Nullable Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
