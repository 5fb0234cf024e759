package system;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off; the page still changes through setCurrentItem (the tabs).
 */
public class CViewPager extends ViewPager {
    /**
     * True by default, so the pager swipes like a plain ViewPager until turned off.
     */
    private boolean pageScrolling = true;

    public CViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPageScrolling(boolean pageScrolling) {
        this.pageScrolling = pageScrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here and in onTouchEvent keeps drags from moving the page and leaves
        // touches to the children.
        return pageScrolling && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pageScrolling && super.onTouchEvent(event);
    }
}
