/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter,
 * 2.x API), which no registry serves here. Written from the app's callers: only the builder calls
 * the app makes (itemResourceId, headerResourceId, emptyResourceId, build).
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

/**
 * The layouts of one section. A resource id of 0 means the section has no such layout.
 */
public class SectionParameters {

    final int itemResourceId;
    final int headerResourceId;
    final int emptyResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
        this.emptyResourceId = builder.emptyResourceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int itemResourceId;
        private int headerResourceId;
        private int emptyResourceId;

        private Builder() {
        }

        /** Layout inflated for each content item. */
        public Builder itemResourceId(int itemResourceId) {
            this.itemResourceId = itemResourceId;
            return this;
        }

        /** Layout inflated for the section's header. */
        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        /** Layout inflated in place of the items when the section has none. */
        public Builder emptyResourceId(int emptyResourceId) {
            this.emptyResourceId = emptyResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
