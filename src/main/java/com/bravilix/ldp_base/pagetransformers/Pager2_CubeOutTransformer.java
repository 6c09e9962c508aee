/*
 * ViewPager2 page transformer that turns pages about their shared vertical edge, like the outside
 * of a rotating cube.
 */
package com.bravilix.ldp_base.pagetransformers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

public class Pager2_CubeOutTransformer implements ViewPager2.PageTransformer{
    @Override
    public void transformPage(@NonNull View page, float position) {
        if(position < -1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            // Left pages pivot on their right edge and right pages on their left edge, so both
            // turn around the edge they share. At position -0.5 the rotation is -45 degrees.
            page.setPivotX(page.getWidth());
            page.setRotationY(-90f * Math.abs(position));
        }
        else if (position <= 1) {
            page.setAlpha(1);
            page.setPivotX(0);
            page.setRotationY(90f * Math.abs(position));
        } else {
            page.setAlpha(0);
        }
    }

}
