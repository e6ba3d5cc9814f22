package io.lanvira.sdk.di

import io.lanvira.di.KmpAppComponent
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings

import kotlin.reflect.KClass

/**
 * Written by hand in the form kotlin-inject generates, as no code generator runs in this build.
 * The component is unscoped and [LanviraCoreBindings] adds no bindings, so it only carries its
 * inputs.
 */
internal class InjectLanviraCoreComponent(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
) : LanviraCoreComponent(
    kmpComponent = kmpComponent,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings,
)

internal fun KClass<LanviraCoreComponent>.create(
    kmpComponent: KmpAppComponent,
    lanviraEnvironment: LanviraEnvironment,
    lanviraInternalSettings: LanviraInternalSettings?,
): LanviraCoreComponent = InjectLanviraCoreComponent(
    kmpComponent = kmpComponent,
    lanviraEnvironment = lanviraEnvironment,
    lanviraInternalSettings = lanviraInternalSettings,
)
