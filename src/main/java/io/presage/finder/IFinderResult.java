package io.presage.finder;

import android.os.Parcelable;

/**
 * A result the finders report: sent as JSON and passed between processes as a Parcelable.
 */
public interface IFinderResult extends Parcelable {
    String toJson();
}
