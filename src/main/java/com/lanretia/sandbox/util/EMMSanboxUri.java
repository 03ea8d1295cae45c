package com.lanretia.sandbox.util;

import android.net.Uri;

/**
 * 沙盒SP表的URI
 *
 *
 */
public class EMMSanboxUri {

    /**
     * These codes must stay distinct, because the providers switch on them. An unmatched URI gives
     * UriMatcher.NO_MATCH (-1), which lands in the default branches.
     */
    public static final int QUERY = 1;
    public static final int DELETE = 2;
    public static final int UPDATE = 3;

    /**
     * Registered by EMMUserProvider, where the appended segment is a login status.
     */
    public static final class User {
        public static final String AUTHORITY = "com.jianq.emm.sandbox.user";
        /**
         * This URI has no path, so it matches none of the registered patterns.
         */
        public static final Uri URI_CONTENT = Uri.parse("content://"
                + AUTHORITY);
        public static final Uri URI_QUERY = Uri.parse("content://" + AUTHORITY
                + "/query/");
        public static final Uri URI_DELETE = Uri.parse("content://" + AUTHORITY
                + "/delete/");
        public static final Uri URI_UPDATE = Uri.parse("content://" + AUTHORITY
                + "/update/");
    }

    /**
     * Registered by EMMSanboxProvider, where the appended segment is a sharedata key; its
     * URI_CONTENT is the base for insert notifications.
     */
    public static final class ShareData {
        public static final String AUTHORITY = "com.jianq.emm.sandbox.sharedata";
        public static final Uri URI_CONTENT = Uri.parse("content://"
                + AUTHORITY);
        public static final Uri URI_QUERY = Uri.parse("content://" + AUTHORITY
                + "/query/");
        public static final Uri URI_DELETE = Uri.parse("content://" + AUTHORITY
                + "/delete/");
        public static final Uri URI_UPDATE = Uri.parse("content://" + AUTHORITY
                + "/update/");
    }
}
