package io.lanvira.sdk.di

/**
 * Bindings of [LanviraCoreComponent] on top of its inputs. The SDK reads everything through
 * [LanviraCoreComponent.kmpComponent], so none are added here.
 */
internal interface LanviraCoreBindings
