// Stand-in for the image picker library's Image, which no registry serves here: a picked image.
package com.nguyenhoanglam.imagepicker.model;

import android.net.Uri;

public class Image {

    private final Uri uri;

    public Image(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return uri.getPath();
    }

    public String getName() {
        return uri.getLastPathSegment();
    }
}
