package io.presage.views;

public interface NamedView {
    String getName();

    interface OnClickViewListener {
        /**
         * Called when the view receives a click event
         * @param view the item clicked
         */
        void onClick(NamedView view);
    }
}
