package io.lanvira.appconfig

import me.tatarka.inject.annotations.Provides

interface AppConfigBindings {
    @Provides
    fun RealAppConfigRepository.bind(): AppConfigRepository = this
}
