package io.telbetro.common.event

/**
 * Marks what EventRegistry publishes.
 */
interface Event
