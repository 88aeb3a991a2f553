/*
 * Holds one permission-name string constant in a nested permission class.
 */
package com.dorsalor.djuced_master;

public final class Manifest {

    public final static class permission {
        public static final String C2D_MESSAGE = "com.dorsalor.djuced_master.permission.C2D_MESSAGE";
    }
}
