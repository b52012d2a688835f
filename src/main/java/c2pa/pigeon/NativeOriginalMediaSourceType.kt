package c2pa.pigeon

/** Kind of locator in a NativeOriginalMediaRequest; raw is the declaration index shared with Dart. */
enum class NativeOriginalMediaSourceType(val raw: Int) {
  ANDROID_DOCUMENT(0),
  ANDROID_MEDIA_STORE(1),
  LOCAL_FILE(2),
  IOS_LIVE_PHOTO(3),
  IOS_PHOTO(4),
  IOS_VIDEO(5);

  companion object {
    fun ofRaw(raw: Int): NativeOriginalMediaSourceType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}

typealias ClipResource = NativeOriginalMediaSourceType
