/*
 * Integer codes for activity requests, permission requests and the app widget host, kept as
 * constants in one class.
 */
package com.alrera.launcherpro;

//this file is for keeping track of all the ints used to keep track of different activities

public class ActivityIds {
    /**
     * Activity request codes; every value in this class is different, so a new constant should
     * take a number not used here.
     */
    static final int
    REQUEST_CREATE_APPWIDGET = 1,
    REQUEST_PICK_APPWIDGET = 2,
    REQUEST_PICK_PHOTO = 3,
    REQUEST_PICK_THEME_ICON = 4,
    REQUEST_OPEN_SETTINGS = 5,
    REQUEST_SCREEN_MANAGER = 6,
    REQUEST_PICK_SHORTCUT = 7,
    REQUEST_BIND_APPWIDGET = 8,
    REQUEST_CREATE_SHORTCUT = 9,
    REQUEST_PICK_FAVORITES_SHORTCUT = 10,
    REQUEST_CREATE_FAVORITES_SHORTCUT = 11,
    REQUEST_PICK_FAVORITES_APP = 12,
    REQUEST_PICK_FILE = 303;

    static final int APPWIDGET_HOST_ID = 159;

    static final int REQUEST_ADMIN_AND_LOCK = 47;
    static final int REQUEST_PICK_WIDGET_FROM_WIDGETPICKER = 234;


    static final int REQUEST_PICK_BOOKMARK = 458;

    /**
     * Permission request codes use 101 to 107, a range apart from the activity codes above.
     */
    static final int PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BACKUP = 102;
    static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_RESTORE = 103;
    static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BOOKMARK_EXPORT= 104;
    static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_BOOKMARK_IMPORT= 105;
    static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_ICON_THEME = 106;



    /**
     * These two are public, while the other constants can be seen only inside this package.
     */
    public static final int REQUEST_OPEN_BOOKMARK = 2323;
    public static final int PERMISSIONS_REQUEST_ACCESS_FILES_FOR_DOWNLOAD = 107;
}
