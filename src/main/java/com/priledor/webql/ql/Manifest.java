/*
 * Holds one permission name as a constant string, laid out like a generated Manifest class.
 */
package com.priledor.webql.ql;

public final class Manifest {
    public static final class permission {
        public static final String ql = "getui.permission.GetuiService.com.sven.webql.ql";
    }
}
