// Stand-in for the AndroidX SwipeRefreshLayout, with just the listener the user-action sensors look
// for.
package androidx.swiperefreshlayout.widget;

/**
 * Extends Object here; AndroidX's extends ViewGroup.
 */
public class SwipeRefreshLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }
}
