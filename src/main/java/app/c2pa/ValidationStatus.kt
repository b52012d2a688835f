/*
 * Holds one validation entry: a code with an optional URL, explanation and success flag, printed
 * under the label PfC2paValidationStatus.
 */
package app.c2pa

data class ValidationStatus(
    val code: String,
    val url: String?,
    val explanation: String?,
    val success: Boolean?,
) {
    override fun toString(): String =
        "PfC2paValidationStatus(code=$code, url=$url, explanation=$explanation, success=$success)"
}
