/*
 * Declares only cancel with AsyncTask's signature, so the AsyncTask subclasses meet it with no
 * extra code.
 */
package com.fenviren.teloletmusik;

/**
 * A running track info task (AssetInfoTask, RemoteInfoTask, ShoutcastInfoTask), kept by the
 * screens so that they can cancel it.
 */
interface TrackLoadTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
