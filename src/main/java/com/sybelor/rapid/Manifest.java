/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package com.sybelor.rapid;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.sybelor.rapid.permission.C2D_MESSAGE";
    }
}
