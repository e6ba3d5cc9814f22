package io.lanvira.breadcrumbs

/**
 * Auth-lifecycle breadcrumbs.
 *
 * Each concrete subtype owns a stable [event] identifier and a typed [data]
 * map. Events follow the dotted-lowercase convention (e.g. `auth.session_restore.completed`).
 */
public sealed interface AuthBreadcrumb : LanviraBreadcrumb
