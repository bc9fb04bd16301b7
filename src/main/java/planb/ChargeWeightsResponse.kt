/*
 * Maps string keys to float weights, and defaults to an empty map when no weights are given.
 */
package planb

data class ChargeWeightsResponse(val weights: Map<String, Float> = emptyMap())
