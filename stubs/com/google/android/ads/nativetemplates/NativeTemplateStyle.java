// Stand-in for Google's native ad template style (nativetemplates, not a published artifact): the
// default style, which holds nothing.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {
    private NativeTemplateStyle() {}

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
