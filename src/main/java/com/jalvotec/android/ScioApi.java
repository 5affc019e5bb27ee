/*
 * Marker annotation with no members; lacking @Retention, reflection cannot see it at run time.
 */
package com.jalvotec.android;

public @interface ScioApi {
}
