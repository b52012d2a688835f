package keychain

/**
 * The features whose purchase records the key chain keeps apart; value is the name Dart sends.
 */
enum class Feature(val value: String) {
    SUBSCRIPTION("subscription"),
    CONSUMABLE("consumable");

    companion object {
        /** Null for a name no feature has. */
        fun fromValue(value: String): Feature? = values().firstOrNull { it.value == value }
    }
}
