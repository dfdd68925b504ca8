package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f070381,
                fastscroll_margin = 0x7f070382,
                fastscroll_minimum_range = 0x7f070383,
                item_touch_helper_max_drag_scroll_per_frame = 0x7f070395,
                item_touch_helper_swipe_escape_max_velocity = 0x7f070396,
                item_touch_helper_swipe_escape_velocity = 0x7f070397;
        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0b016c;
        private id() {}
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f0400ef,
                fastScrollHorizontalThumbDrawable = 0x7f0400f0,
                fastScrollHorizontalTrackDrawable = 0x7f0400f1,
                fastScrollVerticalThumbDrawable = 0x7f0400f2,
                fastScrollVerticalTrackDrawable = 0x7f0400f3,
                layoutManager = 0x7f0401ac,
                recyclerViewStyle = 0x7f040285,
                reverseLayout = 0x7f040292,
                spanCount = 0x7f0402d6,
                stackFromEnd = 0x7f0402e1;
        private attr() {}
    }

    public static final class styleable {
        public static int[] RecyclerView = {android.R.attr.orientation,
                android.R.attr.clipToPadding, android.R.attr.descendantFocusability,
                R.attr.fastScrollEnabled, R.attr.fastScrollHorizontalThumbDrawable,
                R.attr.fastScrollHorizontalTrackDrawable, R.attr.fastScrollVerticalThumbDrawable,
                R.attr.fastScrollVerticalTrackDrawable, R.attr.layoutManager,
                R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};

        public static int RecyclerView_android_orientation = 0,
                RecyclerView_android_clipToPadding = 1,
                RecyclerView_android_descendantFocusability = 2,
                RecyclerView_fastScrollEnabled = 3,
                RecyclerView_fastScrollHorizontalThumbDrawable = 4,
                RecyclerView_fastScrollHorizontalTrackDrawable = 5,
                RecyclerView_fastScrollVerticalThumbDrawable = 6,
                RecyclerView_fastScrollVerticalTrackDrawable = 7,
                RecyclerView_layoutManager = 8,
                RecyclerView_reverseLayout = 9,
                RecyclerView_spanCount = 10,
                RecyclerView_stackFromEnd = 11;

        private styleable() {}
    }
}
