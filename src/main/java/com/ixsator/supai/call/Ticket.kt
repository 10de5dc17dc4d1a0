/*
 * Immutable value grouping a ticket string, the wsPath string and an integer micRate.
 */
package com.ixsator.supai.call

data class Ticket(val ticket: String, val wsPath: String, val micRate: Int)
