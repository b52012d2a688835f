/*
 * Describes a sign call: source and destination paths, ingredient paths and three flags. They
 * travel as a six-element list, and fromList and toList must keep the positions in the same order.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class PathSignRequest (
  val sourcePath: String,
  val destinationPath: String,
  val ingredientPaths: List<String>,
  val keepOnlyAiGeneratedIngredients: Boolean,
  val signAsAiGenerated: Boolean,
  val overwrite: Boolean
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): PathSignRequest {
      val sourcePath = pigeonVar_list[0] as String
      val destinationPath = pigeonVar_list[1] as String
      // The cast checks only that index 2 is a List. Its elements are not checked as strings until
      // they are read.
      val ingredientPaths = pigeonVar_list[2] as List<String>
      // The three Boolean flags sit at indices 3 to 5. If one is moved in toList but not in
      // fromList, every cast still passes but the flags are silently swapped.
      val keepOnlyAiGeneratedIngredients = pigeonVar_list[3] as Boolean
      val signAsAiGenerated = pigeonVar_list[4] as Boolean
      val overwrite = pigeonVar_list[5] as Boolean
      return PathSignRequest(sourcePath, destinationPath, ingredientPaths, keepOnlyAiGeneratedIngredients, signAsAiGenerated, overwrite)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      sourcePath,
      destinationPath,
      ingredientPaths,
      keepOnlyAiGeneratedIngredients,
      signAsAiGenerated,
      overwrite,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is PathSignRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paPathSignRequest(sourcePath=$sourcePath, destinationPath=$destinationPath, ingredientPaths=$ingredientPaths" +
      ", keepOnlyAiGeneratedIngredients=$keepOnlyAiGeneratedIngredients, signAsAiGenerated=$signAsAiGenerated, overwrite=$overwrite)"
}
