package com.xmlauthorlib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Replacement for the xmlauthorlib utilities: a one-line description of a photo file. */
public class Utilities {

    /** For example "cheese1.jpg, 52311 bytes, 2012-03-04 10:15". */
    public static String getDescription(String filename) {
        File file = new File(filename);
        if (!file.exists()) return file.getName();
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(file.lastModified()));
        return file.getName() + ", " + file.length() + " bytes, " + date;
    }
}
