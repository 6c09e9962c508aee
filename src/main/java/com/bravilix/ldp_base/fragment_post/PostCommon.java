/*
 * Declares an empty class with no fields or methods.
 */
package com.bravilix.ldp_base.fragment_post;

public class PostCommon {
}
