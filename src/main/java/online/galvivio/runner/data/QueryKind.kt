package online.galvivio.runner.data

/** Whether a search query is an address or free text. */
enum class QueryKind { ADDRESS, TEXT }
