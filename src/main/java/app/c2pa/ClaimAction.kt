package app.c2pa

/** C2PA action labels used in manifests built here. */
enum class ClaimAction(val value: String) {
  CREATED("c2pa.created"),
}
