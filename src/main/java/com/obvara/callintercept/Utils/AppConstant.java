/*
 * Groups string constants shared across the app as public static final fields, read directly
 * without creating an instance.
 */
package com.obvara.callintercept.Utils;

public class AppConstant
{
    public static final String PREFS_NAME = "CI_Preferences";
    public static final String PRO_VERSION = "ProVersion";

    public static final String ADFREE_PRODUCT_ID = "0_proversion.";
    public static final String MERCHAND_ID = "YOUR_MERCHANT_ID";
    public static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
}
