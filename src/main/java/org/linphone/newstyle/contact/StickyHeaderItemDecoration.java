/*
 * Draws a header over the RecyclerView's first child on every frame. onDrawOver asks the
 * StickyHeaderInterface which header row owns the top visible position; getHeader inflates, binds,
 * measures and lays out one reused view for it. getChildInContact finds the row lying under that
 * view's bottom edge, and if that row is itself a header the drawing is shifted up by the overlap,
 * so the incoming header pushes the old one off. Only the header view and the layout id it came
 * from persist between frames.
 */
package org.linphone.newstyle.contact;

import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Pins the header of the topmost visible row over the list. When the next header row reaches it,
 * the pinned header is pushed up out of the way.
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderInterface mListener;
    private View mHeader;
    /**
     * Layout id the cached mHeader was inflated from; a different id forces a fresh inflate.
     */
    private int mHeaderLayout;

    public StickyHeaderItemDecoration(StickyHeaderInterface listener) {
        mListener = listener;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        View topChild = parent.getChildAt(0);
        if (topChild == null) return;
        int topPosition = parent.getChildAdapterPosition(topChild);
        if (topPosition == RecyclerView.NO_POSITION) return;
        int headerPosition = mListener.getHeaderPositionForItem(topPosition);
        // A negative position means the top item has no header, and nothing is drawn.
        if (headerPosition < 0) return;

        View header = getHeader(parent, headerPosition);
        // The header is laid out at 0,0, so its bottom equals its height and serves as the contact
        // point.
        View next = getChildInContact(parent, header.getBottom());
        float dy = 0;
        // When the top row still spans the contact point there is nothing to push against, and dy
        // stays 0.
        if (next != null && next != topChild) {
            int nextPosition = parent.getChildAdapterPosition(next);
            if (nextPosition != RecyclerView.NO_POSITION && mListener.isHeader(nextPosition)) {
                // Example: a 60px header with the next header row's top at 40 gives dy = -20,
                // drawing it 20px above the list's top; with that top at 60, dy is 0.
                dy = next.getTop() - header.getHeight();
            }
        }
        // save and restore keep the translation from leaking into later drawing on the same
        // canvas.
        c.save();
        c.translate(0, dy);
        header.draw(c);
        c.restore();
    }

    /**
     * The header view is inflated once per layout and rebound for each position.
     */
    private View getHeader(RecyclerView parent, int headerPosition) {
        int layout = mListener.getHeaderLayout(headerPosition);
        if (mHeader == null || layout != mHeaderLayout) {
            mHeader = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            mHeaderLayout = layout;
        }
        mListener.bindHeaderData(mHeader, headerPosition);

        // Width is exactly the list's width; height is unspecified so the header takes its natural
        // height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        // getChildMeasureSpec combines the parent spec, less the list's padding, with the header's
        // own layout params.
        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), mHeader.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), mHeader.getLayoutParams().height);
        mHeader.measure(childWidth, childHeight);
        // Laid out at the origin; onDrawOver moves it with a canvas translation instead of a
        // layout offset.
        mHeader.layout(0, 0, mHeader.getMeasuredWidth(), mHeader.getMeasuredHeight());
        return mHeader;
    }

    private View getChildInContact(RecyclerView parent, int contactPoint) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Top inclusive and bottom exclusive, so a point on the boundary between two rows
            // belongs to the lower one; null when no child covers the point.
            if (child.getBottom() > contactPoint && child.getTop() <= contactPoint) return child;
        }
        return null;
    }

    public interface StickyHeaderInterface {
        /**
         * Returns a negative value when the item has no header above it.
         */
        int getHeaderPositionForItem(int itemPosition);

        int getHeaderLayout(int headerPosition);

        void bindHeaderData(View header, int headerPosition);

        boolean isHeader(int itemPosition);
    }
}
