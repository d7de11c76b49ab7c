package app.photo;

import com.prilelia.playgroundsmap.R;

/**
 * The styleable attribute arrays that FlowLayout reads.
 */
public final class AttrIds {
    public static final int[] FLOW_LAYOUT = R.styleable.FlowLayout;
    public static final int[] FLOW_LAYOUT_PARAMS = R.styleable.FlowLayout_LayoutParams;
}
