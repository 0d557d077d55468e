/*
 * Contract for delivering a batch of crash reports for one package.
 */
package io.presage.long_.crash;

import android.content.Context;

import java.util.Collection;

public interface CrashReporter {
    void sendReports(Collection<CrashReport> reports, String packageName, Context context);
}
