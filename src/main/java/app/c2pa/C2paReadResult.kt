/*
 * Carries the outcome of a C2PA read: envelope and raw JSON, presence and integrity state as
 * strings, an AI-generated flag, validation statuses, and optional detailed JSON and remote URL;
 * toString prints every field under the label PfC2paReadResult.
 */
package app.c2pa

data class C2paReadResult(
    val envelopeJson: String,
    val presence: String,
    val integrityState: String,
    val hasAiGeneratedContent: Boolean,
    val validationStatuses: List<ValidationStatus>,
    val rawJson: String,
    val detailedJson: String?,
    val remoteUrl: String?,
) {
    override fun toString(): String =
        "PfC2paReadResult(envelopeJson=$envelopeJson, presence=$presence, integrityState=$integrityState" +
            ", hasAiGeneratedContent=$hasAiGeneratedContent, validationStatuses=$validationStatuses" +
            ", rawJson=$rawJson, detailedJson=$detailedJson, remoteUrl=$remoteUrl)"
}
