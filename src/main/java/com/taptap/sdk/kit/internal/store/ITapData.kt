/*
 * Marker for stored data types, which must be comparable to T.
 */
package com.taptap.sdk.kit.internal.store

interface ITapData<T> : Comparable<T>
