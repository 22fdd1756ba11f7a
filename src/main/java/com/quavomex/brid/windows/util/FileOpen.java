package com.quavomex.brid.windows.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class FileOpen {

    /**
     * Opens the file with a view intent for its type (from the extension; any type when unknown).
     */
    public static void openFile(Context context, File file) {
        String name = file.getName();
        // Takes the text after the last dot and lowercases it. A name with no dot yields the whole
        // name, e.g. "README" is looked up as "readme".
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToast("没有可打开此文件的应用");
        }
    }
}
