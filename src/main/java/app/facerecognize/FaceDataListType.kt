/*
 * Supplies the Gson generic type token for decoding a list of string-keyed maps.
 */
package app.facerecognize

import com.google.gson.reflect.TypeToken

internal class FaceDataListType : TypeToken<List<Map<String, Any>>>()
