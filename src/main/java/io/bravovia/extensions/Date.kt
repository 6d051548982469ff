package io.bravovia.extensions

import java.util.Date
import java.util.concurrent.TimeUnit

fun Date.add(amount: Int, unit: TimeUnit): Date = Date(time + unit.toMillis(amount.toLong()))
