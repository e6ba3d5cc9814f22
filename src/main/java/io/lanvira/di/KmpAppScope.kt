package io.lanvira.di

import me.tatarka.inject.annotations.Scope

/**
 * One instance per KmpAppComponent.
 */
@Scope
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class KmpAppScope
