package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Attribute arrays for the image views, in the index order of res/values/attrs.xml.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
