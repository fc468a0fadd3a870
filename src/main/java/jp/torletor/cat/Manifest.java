/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.torletor.cat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="jp.torletor.cat.permission.C2D_MESSAGE";
    }
}
