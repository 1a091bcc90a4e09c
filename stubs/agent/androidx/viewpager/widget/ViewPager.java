// Stand-in for the AndroidX ViewPager, with just the listener the user-action sensors look for.
package androidx.viewpager.widget;

public class ViewPager {
    /**
     * AndroidX also declares onPageScrolled and onPageScrollStateChanged.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }
}
