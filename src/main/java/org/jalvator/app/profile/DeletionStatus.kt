/*
 * Stored by name, so renaming a constant makes saved values read as NONE.
 */
package org.jalvator.app.profile

internal enum class DeletionStatus { NONE, REMOTE_SCHEDULED, COMPLETED }
