/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.talvito.news.kuwait;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.talvito.news.kuwait.permission.C2D_MESSAGE";
    }
}
