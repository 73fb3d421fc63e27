// Stand-in for the speed-dial library's SpeedDialActionItem and its Builder. Shrunk names as the
// code calls them: r() = getId; Builder n(int) = setFabBackgroundColor, o(int) = setLabel.
package com.leinardi.android.speeddial;

public class SpeedDialActionItem {

    private final int id;
    final int fabImageRes;
    final Integer fabBackgroundColor;
    final int labelRes;

    private SpeedDialActionItem(Builder builder) {
        id = builder.id;
        fabImageRes = builder.fabImageRes;
        fabBackgroundColor = builder.fabBackgroundColor;
        labelRes = builder.labelRes;
    }

    public int r() {
        return id;
    }

    public static class Builder {
        private final int id;
        private final int fabImageRes;
        private Integer fabBackgroundColor;
        private int labelRes;

        public Builder(int id, int fabImageRes) {
            this.id = id;
            this.fabImageRes = fabImageRes;
        }

        public Builder n(int color) {
            fabBackgroundColor = color;
            return this;
        }

        public Builder o(int labelRes) {
            this.labelRes = labelRes;
            return this;
        }

        public SpeedDialActionItem create() {
            return new SpeedDialActionItem(this);
        }
    }
}
