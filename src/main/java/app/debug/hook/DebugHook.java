/*
 * Contract for exporting app databases and a log zip, given a Context.
 */
package app.debug.hook;

import android.content.Context;

public interface DebugHook {

    public void dumpDatabases(Context pContext);

    public void dumpLogZip(Context pContext);
}
