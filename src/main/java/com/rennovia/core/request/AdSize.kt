/*
 * Holds one width and height pair; a BidRequest carries a list of these.
 */
package com.rennovia.core.request

data class AdSize(val width: Int, val height: Int)
