/*
 * Frame layout switched between visible and gone, with a flag that records which; both
 * constructors hide it at once.
 */
package com.garvovex.mydolphin.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A strip that shows its content only while expanded; it starts collapsed.
 */
public class ExpandableLayout extends FrameLayout {

    /**
     * The flag is kept apart from visibility, so isExpanded reports the last expand or collapse
     * call even if visibility is changed elsewhere.
     */
    private boolean mExpanded = false;

    public ExpandableLayout(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand(boolean animate) {
        mExpanded = true;
        setVisibility(VISIBLE);
    }

    public void collapse(boolean animate) {
        mExpanded = false;
        setVisibility(GONE);
    }
}
