package com.lanbefen.freemobile.deal.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Lets a match_parent scrolling child under an AppBarLayout fill the CoordinatorLayout once the
 * app bar has scrolled away, rather than stopping at the space left below the bar.
 */
public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public FixedScrollingViewBehavior() {
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child,
                                  int parentWidthMeasureSpec, int widthUsed,
                                  int parentHeightMeasureSpec, int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        if (childLpHeight == CoordinatorLayout.LayoutParams.MATCH_PARENT) {
            // If the child's height is set to match_parent/-1, we need to measure
            // the child view and update the height
            final List<View> dependencies = parent.getDependencies(child);
            if (dependencies.isEmpty()) {
                // If we don't have a dependency, let the default measurement handle it
                return false;
            }

            final AppBarLayout appBar = findAppBarLayout(dependencies);
            // The app bar's measured height and scroll range are only meaningful after it has been
            // laid out; until then the default measuring is used.
            if (appBar != null && ViewCompat.isLaidOut(appBar)) {
                if (ViewCompat.getFitsSystemWindows(appBar)) {
                    // This has to happen before we call measure
                    ViewCompat.setFitsSystemWindows(child, true);
                }

                // Example: parent 1000, heightUsed 0, app bar measured 200, scroll range 150 gives
                // min(150, 1000) + (1000 - 200) = 950 as the exact height.
                int availableHeight = parent.getHeight();

                // We need to consider the full scroll range of the app-bar when making out height
                final int appBarTotalScrollRange = appBar.getTotalScrollRange();
                // The available height is the height of the CoL, minus the appbar's full height.
                availableHeight -= appBar.getMeasuredHeight();

                // Now we can measure the child using this height
                parent.onMeasureChild(child,
                        parentWidthMeasureSpec,
                        widthUsed,
                        View.MeasureSpec.makeMeasureSpec(
                                Math.min(appBarTotalScrollRange, parent.getHeight() - heightUsed)
                                        + availableHeight,
                                View.MeasureSpec.EXACTLY),
                        heightUsed);
                // Returning true tells the CoordinatorLayout the child has already been measured.
                return true;
            }
        }
        // Let the default implementation handle it
        return false;
    }

    /**
     * Returns the first AppBarLayout in dependency order, or null when there is none.
     */
    private static AppBarLayout findAppBarLayout(List<View> views) {
        for (int i = 0, z = views.size(); i < z; i++) {
            View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }
}
