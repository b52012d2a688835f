/*
 * Pairs an operation id with the ReadResult of a finished read, carried as a two-element list.
 */
package c2pa.pigeon

@Suppress("UNCHECKED_CAST", "ArrayInDataClass")
data class ReadCompletion (
  val operationId: String,
  val result: ReadResult
)
{
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): ReadCompletion {
      val operationId = pigeonVar_list[0] as String
      // Index 1 must already hold a decoded ReadResult object, not its list form, because the cast
      // does no conversion. toList likewise keeps the object itself.
      val result = pigeonVar_list[1] as ReadResult
      return ReadCompletion(operationId, result)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      operationId,
      result,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is ReadCompletion) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())  }

  override fun hashCode(): Int = toList().hashCode()

  override fun toString(): String = "NativeC2paReadCompletion(operationId=$operationId, result=$result)"
}
