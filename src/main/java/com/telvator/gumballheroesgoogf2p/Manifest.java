/*
 * Exposes one permission name as a string constant in a nested class.
 */
package com.telvator.gumballheroesgoogf2p;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.telvator.gumballheroesgoogf2p.permission.C2D_MESSAGE";
    }
}
