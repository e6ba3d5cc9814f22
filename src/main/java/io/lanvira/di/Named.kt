package io.lanvira.di

import me.tatarka.inject.annotations.Qualifier

/**
 * Tells apart two bindings of the same type, e.g. the two WalletCreator implementations.
 */
@Qualifier
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.TYPE,
)
annotation class Named(val value: String)
