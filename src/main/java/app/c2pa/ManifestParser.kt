/*
 * Decides whether C2PA manifest-store JSON marks content as AI-generated. collectManifests builds
 * a label-to-manifest map, and containsAiContent picks a starting manifest from it. It then walks
 * breadth-first through ingredient references, resolving them with findManifest or by parsing
 * embedded manifest data. It checks each manifest and ingredient with hasAiActions, which looks at
 * its own digital source type and at every action list it carries.
 */
package app.c2pa

import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object ManifestParser {

  /**
   * For ".../trainedAlgorithmicMedia" the segment "trainedalgorithmicmedia" matches; a missing or
   * blank source type gives null and returns false.
   */
  @JvmStatic
  fun hasAiSourceType(obj: JSONObject): Boolean {
    // Only the last path segment of the source type is compared.
    val sourceType = firstString(obj, "digitalSourceType", "digital_source_type")
      ?.trim()?.substringAfterLast('/')?.lowercase()
    return sourceType in aiSourceTypes
  }

  /**
   * Object form: each key is a label, and a nested "manifest" is preferred over the entry itself.
   * Array form: entries without a label, manifest_label or instance_id are skipped. A repeated
   * label overwrites the earlier entry.
   */
  fun collectManifests(value: Any?, manifests: MutableMap<String, JSONObject>) {
    when (value) {
      is JSONObject -> {
        for (key in value.keys()) {
          (value.optJSONObject(key) ?: continue).let {
            manifests[key] = it.optJSONObject("manifest") ?: it
          }
        }
      }
      is JSONArray -> {
        value.toJsonObjectList()
          .forEach { obj ->
            firstString(obj, "label", "manifest_label", "instance_id")?.let {
              manifests[it] = obj.optJSONObject("manifest") ?: obj
            }
          }
      }
    }
  }

  /**
   * Only non-blank String values count; numbers or objects under a key are skipped.
   */
  fun firstString(obj: JSONObject, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { (obj.opt(it) as? String)?.takeIf(String::isNotBlank) }

  fun containsAiContent(manifestJson: String): Boolean {
    // Unparsable JSON counts as no AI content.
    val root = manifestJson.toJsonObject() ?: return false
    val manifests = mutableMapOf<String, JSONObject>()
    collectManifests(root.opt("manifests"), manifests)

    val activeUrl = (root.opt("active_manifest") ?: root.opt("activeManifest")).extractUrl()
    // A store with "manifests" but no resolvable active URL gives null, so the result is false; a
    // root with no manifest-like keys gives null too; otherwise the root itself is treated as one
    // manifest.
    val top = when {
      activeUrl != null -> activeUrl.findManifest(manifests)
      root.has("manifests") ||
        !root.has("assertions") && !root.has("actions") && !root.has("ingredients") &&
        !root.has("digitalSourceType") && !root.has("digital_source_type") -> null
      else -> root
    }

    // Breadth-first walk over the active manifest and the manifests its ingredients point to.
    val trusted = ArrayDeque<JSONObject>()
    // Compares by identity, so each object instance is examined once even when ingredients point
    // back to an earlier manifest.
    val visited = Collections.newSetFromMap(IdentityHashMap<JSONObject, Boolean>())
    top?.let(trusted::add)

    while (trusted.isNotEmpty()) {
      val manifest = trusted.removeFirst()
      if (!visited.add(manifest)) continue
      if (manifest.hasAiActions()) return true

      val ingredients = manifest.opt("ingredients").toJsonObjectList()
      // Ingredients come both from the "ingredients" list and from c2pa.ingredient assertions,
      // with their "data" unwrapped.
      val ingredientData = manifest.opt("assertions").toJsonObjectList()
        .filter { it.optString("label").startsWith("c2pa.ingredient") }
        .map { it.optJSONObject("data") ?: it }
      (ingredients + ingredientData).forEach { value ->
        if (value.hasAiActions()) return true

        // Reference keys are tried in this order, and only the first usable URL is resolved.
        listOf("active_manifest", "manifest_label", "manifest_id", "c2pa_manifest")
          .firstNotNullOfOrNull { value.opt(it).extractUrl() }
          ?.findManifest(manifests)
          ?.let(trusted::add)

        (value.opt("manifest_data") ?: value.opt("manifest"))
          .toJsonObject()
          ?.let { ingredient ->
            collectManifests(ingredient.opt("manifests"), manifests)
            // Embedded stores are merged into the shared map, so later references can resolve to
            // their manifests.
            val ingredientUrl = (ingredient.opt("active_manifest") ?: ingredient.opt("activeManifest")).extractUrl()
            if (ingredientUrl != null) {
              ingredientUrl.findManifest(manifests)?.let(trusted::add)
            } else if (!ingredient.has("manifests")) {
              trusted.add(ingredient)
            }
          }
      }
    }
    // Reached only when no queued manifest or ingredient declared an AI source type.
    return false
  }

  private fun JSONObject.hasAiActions(): Boolean {
    if (hasAiSourceType(this)) return true
    // Actions may sit in a direct list, inside an "actions" object, or inside c2pa.actions
    // assertion data.
    val actions = listOf(
      opt("actions").toJsonObjectList(),
      optJSONObject("actions")?.opt("actions").toJsonObjectList(),
      opt("assertions").toJsonObjectList()
        .filter { it.optString("label").startsWith("c2pa.actions") }
        .flatMap { (it.optJSONObject("data")?.opt("actions")).toJsonObjectList() },
    ).flatten()
    return actions.any { hasAiSourceType(it) }
  }

  /**
   * A string that is not valid JSON gives null instead of throwing.
   */
  private fun Any?.toJsonObject(): JSONObject? =
    when (this) {
      is JSONObject -> this
      is String -> runCatching { JSONObject(this) }.getOrNull()
      else -> null
    }

  /**
   * Non-arrays give an empty list, and entries that are not objects are dropped.
   */
  private fun Any?.toJsonObjectList(): List<JSONObject> =
    (this as? JSONArray)?.let { array ->
      (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }.orEmpty()

  private fun Any?.extractUrl(): String? =
    when (this) {
      is String -> takeIf(String::isNotBlank)
      is JSONObject -> firstString(this, "url")
      else -> null
    }

  /**
   * For "self#jumbf=/c2pa/urn:uuid:abc/c2pa.assertions/x", an exact lookup misses and the label
   * "urn:uuid:abc" is tried.
   */
  private fun String.findManifest(manifests: Map<String, JSONObject>): JSONObject? {
    manifests[this]?.let { return it }
    // Fall back to the manifest label that follows "/c2pa/" in the URI.
    return substringAfter("/c2pa/", "").substringBefore('/').takeIf { it.isNotEmpty() }
      ?.let(manifests::get)
  }

  /**
   * Held in lowercase to match the lowercased last segment.
   */
  private val aiSourceTypes = setOf(
    "trainedalgorithmicmedia",
    "compositewithtrainedalgorithmicmedia",
    "compositesynthetic",
  )
}
