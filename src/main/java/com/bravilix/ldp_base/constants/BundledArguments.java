/*
 * Holds one string key constant, for a URI kept as a string under that key.
 */
package com.bravilix.ldp_base.constants;

public class BundledArguments {


    public static final String BUNDLE_STRING_URI = "bundle_string_uri";

}
