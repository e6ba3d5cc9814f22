package online.galvivio.runner.data

/** Cheese levels offered on a ticket. */
val ticketCheeses: List<Cheese> =
    listOf(Cheese.CRUMB, Cheese.NIBBLE, Cheese.WEDGE, Cheese.WHEEL)
