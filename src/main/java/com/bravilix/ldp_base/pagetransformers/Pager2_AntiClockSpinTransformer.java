/*
 * ViewPager2 page transformer that keeps pages stacked in place and makes the page near the center
 * shrink and spin as the pager moves.
 */
package com.bravilix.ldp_base.pagetransformers;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

public class Pager2_AntiClockSpinTransformer implements ViewPager2.PageTransformer{
    @Override
    public void transformPage(@NonNull View page, float position) {
        // Cancels out the pager's own slide so pages do not move sideways. position is 0 when a
        // page is centered and ±1 when it is one page away.
        page.setTranslationX(-position * page.getWidth());

        // Only pages within half a page of center are shown; at position 0.25, for example, the
        // scale is 0.75.
        if(Math.abs(position) < 0.5) {
            page.setVisibility(View.VISIBLE);
            page.setScaleX(1 - Math.abs(position));
            page.setScaleY(1 - Math.abs(position));
        } else if (Math.abs(position) >= 0.5){
            page.setVisibility(View.GONE);
        }

        if(position < -1) {
            page.setAlpha(0);
        } else if (position <= 0) {
            page.setAlpha(1);
            page.setRotation((1 - Math.abs(position)) * 360);
        }
        else if (position <= 1) {
            page.setAlpha(1);
            page.setRotation((1 - Math.abs(position)) * -360);
        } else {
            page.setAlpha(0);
        }
    }
}
