/*
 * Subclasses RecyclerView so that, when the view leaves its window, its adapter is dropped. Once
 * reattached it shows nothing until a new adapter is set.
 */
package net.mivorio.dev524178.app504308;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views rather than keeping them for a
        // later adapter.
        swapAdapter(null, true);
    }
}
