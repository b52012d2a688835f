/*
 * Turns media-pipeline throwables into MediaError records that carry an error code and a source
 * kind, logs them, and forwards them to a frame listener together with the editing manager.
 * setCallbacks stores the listener and a weak manager reference in static fields that reportError
 * reads, so it must run before any report. handleThrowable and createErrorForSource choose the
 * code and kind, and the create methods build the record. A separate static listener receives raw
 * exceptions through reportException.
 */
package app.media3;

import android.util.Log;

import app.exceptions.DecoderIllegalStateException;
import app.exceptions.EncoderException;
import app.exceptions.GlException;
import app.exceptions.MediaNotFoundException;
import app.exceptions.UnknownPrepareAudioException;
import app.exceptions.UnknownPrepareVideoException;
import app.exceptions.VideoCutException;
import app.media.timeline.MediaAsset;
import app.media.timeline.MediaAudio;
import app.media.timeline.MediaColorPattern;
import app.media.timeline.MediaDrawable;
import app.media.timeline.MediaPicture;
import app.media.timeline.MediaVideo;
import app.render.EditingManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ErrorHandler {
    /**
     * Shared by all callers and replaced on each setCallbacks.
     */
    public static EditingManager.FrameListener errorCallback;
    /**
     * Holds the manager weakly so this static field does not keep it alive; once the manager is
     * collected, errors are logged but not delivered.
     */
    public static WeakReference ownerRef;
    public static EditingManager.ErrorListener exceptionHandler;

    /**
     * Each constant carries a distinct integer code, and CODE_NAMES maps that code back to the
     * constant's name.
     */
    public enum MediaErrorCode {
        MEDIA_ERROR_UNKNOWN(1),
        MEDIA_ERROR_IO(-1004),
        MEDIA_ERROR_OPEN_GL(-1005),
        MEDIA_ERROR_UNSUPPORTED(-1010),
        MEDIA_ERROR_NO_ENCODER(-1011),
        MEDIA_ERROR_DECODER(-1012),
        MEDIA_ERROR_PREPARE(-1013),
        MEDIA_ERROR_MALFORMED(-1007),
        MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(200),
        MEDIA_ERROR_SERVER_DIED(100),
        MEDIA_ERROR_TIMED_OUT(-110),
        MEDIA_NOT_FOUND(-9001),
        STORAGE_FULL(-8001);
        
        /**
         * Keyed by getCode(); with 13 distinct codes it holds 13 entries, for example -9001 maps
         * to "MEDIA_NOT_FOUND".
         */
        public static HashMap CODE_NAMES;
        public final int code;

        static {
            // Enum static initializers run after all constants are built, so getCode() is valid
            // here.
            MediaErrorCode.CODE_NAMES = new HashMap<Integer, String>();
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_UNKNOWN.getCode(), "MEDIA_ERROR_UNKNOWN");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_IO.getCode(), "MEDIA_ERROR_IO");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_OPEN_GL.getCode(), "MEDIA_ERROR_OPEN_GL");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_UNSUPPORTED.getCode(), "MEDIA_ERROR_UNSUPPORTED");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_NO_ENCODER.getCode(), "MEDIA_ERROR_NO_ENCODER");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_DECODER.getCode(), "MEDIA_ERROR_DECODER");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_PREPARE.getCode(), "MEDIA_ERROR_PREPARE");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_MALFORMED.getCode(), "MEDIA_ERROR_MALFORMED");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK.getCode(), "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_SERVER_DIED.getCode(), "MEDIA_ERROR_SERVER_DIED");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_ERROR_TIMED_OUT.getCode(), "MEDIA_ERROR_TIMED_OUT");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.MEDIA_NOT_FOUND.getCode(), "MEDIA_NOT_FOUND");
            MediaErrorCode.CODE_NAMES.put(MediaErrorCode.STORAGE_FULL.getCode(), "STORAGE_FULL");
        }

        private MediaErrorCode(int code) {
            this.code = code;
        }

        public static MediaErrorCode[] getAllCodes() {
            // Returns a fresh array in declaration order on each call, so callers may change it
            // without affecting others.
            return new MediaErrorCode[]{MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO, MEDIA_ERROR_OPEN_GL, MEDIA_ERROR_UNSUPPORTED, MEDIA_ERROR_NO_ENCODER, MEDIA_ERROR_DECODER, MEDIA_ERROR_PREPARE, MEDIA_ERROR_MALFORMED, MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_TIMED_OUT, MEDIA_NOT_FOUND, STORAGE_FULL};
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Immutable record of one failure: code, source kind, message, optional details such as a file
     * path, and the cause.
     */
    public static final class MediaError {
        public final MediaErrorCode errorCode;
        public final ExtraType extra;
        public final String message;
        public final String details;
        public final Throwable cause;

        public MediaError(MediaErrorCode errorCode, ExtraType extra, String message, String path, Throwable cause) {
            this.errorCode = errorCode;
            this.extra = extra;
            this.message = message;
            // The path argument is stored as details; createError passes an empty string when no
            // path applies.
            details = path;
            this.cause = cause;
        }

        @Override
        public String toString() {
            // Puts the code, kind, details and cause on separate lines and leaves out the message.
            // cause must be non-null, or this throws.
            String desc = errorCode + "\n" + extra + "\n" + details + "\n" + cause.toString();
            return desc;
        }
    }

    /**
     * Kind of media a failure concerns; codes run from 0 to 7 in declaration order.
     */
    public enum ExtraType {
        EXTRA_NONE(0),
        EXTRA_VIDEO(1),
        EXTRA_AUDIO(2),
        EXTRA_IMAGE(3),
        EXTRA_SEEK(4),
        EXTRA_COLOR_PATTERN(5),
        EXTRA_DRAWABLE(6),
        EXTRA_ASSETS(7);
        
        public static HashMap EXTRA_NAMES;
        public final int code;

        static {
            // Maps each code back to its constant's name, for example 5 to "EXTRA_COLOR_PATTERN".
            ExtraType.EXTRA_NAMES = new HashMap<Integer, String>();
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_NONE.getCode(), "EXTRA_NONE");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_VIDEO.getCode(), "EXTRA_VIDEO");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_AUDIO.getCode(), "EXTRA_AUDIO");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_IMAGE.getCode(), "EXTRA_IMAGE");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_SEEK.getCode(), "EXTRA_SEEK");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_COLOR_PATTERN.getCode(), "EXTRA_COLOR_PATTERN");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_DRAWABLE.getCode(), "EXTRA_DRAWABLE");
            ExtraType.EXTRA_NAMES.put(ExtraType.EXTRA_ASSETS.getCode(), "EXTRA_ASSETS");
        }

        private ExtraType(int code) {
            this.code = code;
        }

        public static ExtraType[] getAllExtras() {
            // Returns a fresh array in declaration order on each call.
            return new ExtraType[]{EXTRA_NONE, EXTRA_VIDEO, EXTRA_AUDIO, EXTRA_IMAGE, EXTRA_SEEK, EXTRA_COLOR_PATTERN, EXTRA_DRAWABLE, EXTRA_ASSETS};
        }

        public int getCode() {
            return code;
        }
    }

    public static void setExceptionHandler(final EditingManager.ErrorListener eh) {
        exceptionHandler = eh;
    }

    public static void reportException(final Exception e) {
        // Exceptions are dropped silently when no handler is set.
        if (exceptionHandler != null) {
            exceptionHandler.onError(e);
        }
    }

    public static void setCallbacks(final EditingManager.FrameListener eventCb, final EditingManager manager) {
        errorCallback = eventCb;
        // Must be called before any reportError, which reads ownerRef without a null check.
        ownerRef = new WeakReference(manager);
    }

    public static void handleThrowable(final Throwable throwable) {
        // Branches are tested top to bottom and the first match wins, so a throwable matching
        // several types gets the earliest mapping. Anything unmatched becomes MEDIA_ERROR_UNKNOWN
        // with EXTRA_NONE.
        if (throwable instanceof EncoderException) {
            Log.w("ErrorHandler", "No supported encoder error!", throwable);
            ErrorHandler.reportError(createError(ErrorHandler.MediaErrorCode.MEDIA_ERROR_NO_ENCODER, ExtraType.EXTRA_NONE, throwable.toString(), throwable));
        } else if (throwable instanceof UnknownPrepareVideoException) {
            Log.w("ErrorHandler", "UnknownPrepareVideoException!", throwable);
            // Video and audio prepare failures share one code; the extra type tells them apart.
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_PREPARE, ExtraType.EXTRA_VIDEO, throwable.toString(), throwable));
        } else if (throwable instanceof UnknownPrepareAudioException) {
            Log.w("ErrorHandler", "UnknownPrepareAudioException!", throwable);
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_PREPARE, ExtraType.EXTRA_AUDIO, throwable.toString(), throwable));
        } else if (throwable instanceof IOException) {
            Log.w("ErrorHandler", "", throwable);
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_IO, ExtraType.EXTRA_NONE, throwable.toString(), throwable));
        } else if (throwable instanceof MediaNotFoundException) {
            Log.w("ErrorHandler", "", throwable);
            // Only this branch and the video-cut branch put a path in details.
            ErrorHandler.reportError(createErrorWithDetails(MediaErrorCode.MEDIA_NOT_FOUND, ExtraType.EXTRA_NONE, throwable.toString(), ((MediaNotFoundException) throwable).path, throwable));
        } else if (throwable instanceof VideoCutException) {
            Log.w("ErrorHandler", "Failed to handle video cut.", throwable);
            // A failed cut is reported as unsupported video, with the clip's path.
            ErrorHandler.reportError(createErrorWithDetails(MediaErrorCode.MEDIA_ERROR_UNSUPPORTED, ExtraType.EXTRA_VIDEO, throwable.toString(), ((VideoCutException) throwable).getPath(), throwable));
        } else if (throwable instanceof DecoderIllegalStateException) {
            Log.w("ErrorHandler", "Decoder illegal state exception!", throwable);
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_DECODER, ExtraType.EXTRA_NONE, throwable.toString(), throwable));
        } else if (throwable instanceof GlException) {
            Log.w("ErrorHandler", "OpenGL ES has error", throwable);
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_OPEN_GL, ExtraType.EXTRA_NONE, throwable.toString(), throwable));
        } else {
            Log.w("ErrorHandler", "", throwable);
            ErrorHandler.reportError(createError(MediaErrorCode.MEDIA_ERROR_UNKNOWN, ExtraType.EXTRA_NONE, throwable.toString(), throwable));
        }
    }

    public static MediaError createError(final MediaErrorCode code, final ExtraType extraType, final String message, final Throwable throwable) {
        // Empty details mean no path is attached.
        return createErrorWithDetails(code, extraType, message, "", throwable);
    }

    public static MediaError createErrorWithDetails(final MediaErrorCode code, final ExtraType extraType, final String message, final String details, final Throwable throwable) {
        return new MediaError(code, extraType, message, details, throwable);
    }

    public static MediaError createErrorForSource(final MediaErrorCode code, final String message, final MediaAsset source, final Throwable throwable) {
        // Stays EXTRA_NONE for any other asset type; EXTRA_SEEK and EXTRA_ASSETS are never chosen
        // here.
        ExtraType extra = ExtraType.EXTRA_NONE;
        if (source instanceof MediaAudio) {
            extra = ExtraType.EXTRA_AUDIO;
        } else if (source instanceof MediaVideo) {
            extra = ExtraType.EXTRA_VIDEO;
        } else if (source instanceof MediaPicture) {
            extra = ExtraType.EXTRA_IMAGE;
        } else if (source instanceof MediaColorPattern) {
            extra = ExtraType.EXTRA_COLOR_PATTERN;
        } else if (source instanceof MediaDrawable) {
            extra = ExtraType.EXTRA_DRAWABLE;
        }
        // source must be non-null, since its path fills details.
        return new MediaError(code, extra, message, source.getPath(), throwable);
    }

    public static void reportError(final MediaError error) {
        // Logged even when no callback or live manager is available.
        Log.e("ErrorHandler", error.toString());
        final EditingManager manager = (EditingManager) ownerRef.get();
        // Delivery needs both a live manager and a registered callback.
        if (manager != null && ErrorHandler.errorCallback != null) {
            ErrorHandler.errorCallback.onFrame(manager, error);
        }
    }
}
