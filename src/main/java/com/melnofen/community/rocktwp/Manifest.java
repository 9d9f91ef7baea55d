/*
 * Holds the app's C2DM message permission name as the constant Manifest.permission.C2D_MESSAGE.
 */
package com.melnofen.community.rocktwp;

public final class Manifest
{

    public static final class permission
    {
        /**
         * C2DM messaging permission
         */
        public static final String C2D_MESSAGE = "com.melnofen.community.rocktwp.permission.C2D_MESSAGE";
    }
}
