package io.lanvira.wallet.transactions

/** The type of a transaction. */
sealed interface TransactionType {
    /** A transfer the wallet sent. */
    data object TransferSent : TransactionType {
        /**
         * A fixed literal, so renaming the object keeps this text; Unknown prints its generated
         * form with rawValue instead.
         */
        override fun toString(): String = "TransferSent"
    }

    /** A transfer the wallet received. */
    data object TransferReceived : TransactionType {
        override fun toString(): String = "TransferReceived"
    }

    /**
     * A transaction type not recognized by this SDK version. [rawValue] is the type string
     * returned by the server.
     */
    data class Unknown(val rawValue: String) : TransactionType
}
