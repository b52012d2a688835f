package pf.flutter.utils

/** How a sub-plugin's call ended: answered, not a method it knows, or failed. */
enum class ResultStatus {
    Success,
    NonImplement,
    Error,
}
