/*
 * Holds the outcome fields of a read: presence and integrity state strings, an AI-generated
 * content flag, validation statuses, the raw JSON, and optional detailed JSON and remote URL.
 * fromList and toList use a seven-element list with the fields at indices 0 to 6 in declaration
 * order. ReadCompletion and SignCompletion embed it as an object rather than as that list.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class ReadResult (
  val presence: String,
  val integrityState: String,
  val hasAiGeneratedContent: Boolean,
  val validationStatuses: List<NativeC2paValidationStatus>,
  val rawJson: String,
  val detailedJson: String? = null,
  val remoteUrl: String? = null
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ReadResult {
      val presence = pigeonVar_list[0] as String
      val integrityState = pigeonVar_list[1] as String
      val hasAiGeneratedContent = pigeonVar_list[2] as Boolean
      // The element type is not checked by this cast, so a wrong element fails only when it is
      // used as a NativeC2paValidationStatus.
      val validationStatuses = pigeonVar_list[3] as List<NativeC2paValidationStatus>
      val rawJson = pigeonVar_list[4] as String
      // Indices 5 and 6 may hold null, which matches the constructor defaults, but the list still
      // needs all seven slots.
      val detailedJson = pigeonVar_list[5] as String?
      val remoteUrl = pigeonVar_list[6] as String?
      return ReadResult(presence, integrityState, hasAiGeneratedContent, validationStatuses, rawJson, detailedJson, remoteUrl)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      presence,
      integrityState,
      hasAiGeneratedContent,
      validationStatuses,
      rawJson,
      detailedJson,
      remoteUrl,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ReadResult) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paReadResult(presence=$presence, integrityState=$integrityState, hasAiGeneratedContent=$hasAiGeneratedContent" +
      ", validationStatuses=$validationStatuses, rawJson=$rawJson, detailedJson=$detailedJson, remoteUrl=$remoteUrl)"
}
