package app.c2pa

/**
 * One progress update of a C2PA operation.
 */
data class C2paProgress(
  val operationId: String,
  val phase: String,
  val completed: Long,
  val total: Long,
  val message: String?,
) {
  /**
   * Same "Pf"-prefixed form; a null message prints as "null".
   */
  override fun toString(): String =
    "PfC2paProgress(operationId=$operationId, phase=$phase, completed=$completed, total=$total, message=$message)"
}
