@file:JvmName("SyvaVikRideConfigKt")

package com.syvavik.config

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Shared by the ride-rank config code; the name tags its log lines.
 */
internal val rideRankLog: Logger = LoggerFactory.getLogger("syvavik/ride_rank")
