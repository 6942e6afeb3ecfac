package com.lordezo.nabulsi;

/**
 * Resource arrays the views read by index.
 */
final class AppResources {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
