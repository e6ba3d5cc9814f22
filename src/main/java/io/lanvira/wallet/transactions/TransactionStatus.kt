package io.lanvira.wallet.transactions

/** The current on-chain status of a transaction. */
sealed interface TransactionStatus {
    /** Not yet executed on-chain. */
    data object Pending : TransactionStatus {
        /**
         * The literal fixes the text, so renaming this object leaves toString unchanged; the
         * siblings do likewise. Unknown has no override and prints the generated data class form
         * with its rawValue.
         */
        override fun toString(): String = "Pending"
    }

    /** Broadcast to the network but not yet confirmed. */
    data object Broadcasted : TransactionStatus {
        override fun toString(): String = "Broadcasted"
    }

    /** Finalized on-chain. */
    data object Finalized : TransactionStatus {
        override fun toString(): String = "Finalized"
    }

    /** Confirmed on-chain. */
    data object Confirmed : TransactionStatus {
        override fun toString(): String = "Confirmed"
    }

    /** Replaced by another transaction. */
    data object Replaced : TransactionStatus {
        override fun toString(): String = "Replaced"
    }

    /** Failed on-chain. */
    data object Failed : TransactionStatus {
        override fun toString(): String = "Failed"
    }

    /** Execution reverted on-chain. */
    data object ExecutionReverted : TransactionStatus {
        /**
         * Spelled as one word, the same as the object name.
         */
        override fun toString(): String = "ExecutionReverted"
    }

    /** Provider error occurred. */
    data object ProviderError : TransactionStatus {
        override fun toString(): String = "ProviderError"
    }

    /**
     * A status value not recognized by this SDK version. [rawValue] is the status string
     * returned by the server.
     */
    data class Unknown(val rawValue: String) : TransactionStatus
}
