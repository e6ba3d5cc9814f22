package online.galvivio.runner.net

/** What the UI should do next after a failed fill. */
enum class FillFailAction { ARM, RETRY, PIT }
