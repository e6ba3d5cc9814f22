package io.lanvira.logging

import me.tatarka.inject.annotations.Provides

internal interface LoggingBindings {
    @Provides
    fun RealLanviraLogger.bind(): LanviraLogger = this
}
