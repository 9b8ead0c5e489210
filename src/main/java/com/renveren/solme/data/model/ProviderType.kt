/*
 * Two-value enum that marks a type as REMOTE or LOCAL.
 */
package com.renveren.solme.data.model

enum class ProviderType { REMOTE, LOCAL }
