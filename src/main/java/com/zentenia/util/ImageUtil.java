package com.zentenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class ImageUtil {
    public static Bitmap decode(String base64) {
        try {
            // Strips a prefix such as "data:image/png;base64,". This only happens when the string
            // splits into exactly two parts.
            if (base64.contains(",")) {
                String[] parts = base64.split(",");
                if (parts.length == 2) {
                    base64 = parts[1];
                }
            }
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Returns null on any failure, including null or invalid input.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getResourceId(Context context, String name) {
        try {
            // Looks the name up among mipmap resources. Returns 0 when there is no match.
            return context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
