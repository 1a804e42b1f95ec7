/*
 * Fixed server base addresses kept as string constants; some end with a slash and some do not, so
 * code joining a path to them must handle both forms.
 */
package com.draterio.accountmanager10;

final class DefaultCloudAddress {

    static final String DEFAULT_BASE_URL = "https://cloud.vendor.example:8080/";
    static final String DEV1_URL = "http://dev1.vendor.example:8080/";
    static final String DEV2_URL = "http://dev2.vendor.example:8080/";
    static final String DEV_SCAFFOLD_URL = "http://10.0.2.2:48080/";
    static final String DEV_STABLE_URL = "http://devstable.vendor.example:8080/";
    static final String PARTNER_URL = "http://partner.vendor.example:8080";
    static final String LOCAL_HOST_URL = "http://127.0.0.1:48080";
    static final String CMB_TOUCHAPPS_SERVER = "http://buildhost.intranet.vendor.example:8080";
    /**
     * Unlike the others, this value is a regular expression to match addresses against, not an
     * address.
     */
    static final String IFS_DEV_PC_PATTERN = "http://.......\\.intranet\\.vendor\\.example:.*\\d";

}
