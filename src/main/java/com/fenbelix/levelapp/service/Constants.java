/*
 * Holds string keys, each built by prefixing the package name, and an integer result code where 0
 * marks success.
 */
package com.fenbelix.levelapp.service;

public class Constants {

    public static final String PACKAGE_NAME = "com.fenbelix.levelapp.service";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_DATA_KEY = PACKAGE_NAME +
            ".RESULT_DATA_KEY";
    public static final int SUCCESS_RESULT = 0;
}
