/*
 * Wraps a nullable ErrorDetail read from the JSON key error.
 */
package com.renveren.solme.data.remote

data class ApiError(val error: ErrorDetail?)
