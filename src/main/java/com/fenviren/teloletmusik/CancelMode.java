/*
 * PENDING and RUNNING describe work not yet ended; the other three record how it ended.
 */
package com.fenviren.teloletmusik;

/**
 * Where a playlist file operation or an expansion stands; the playlist managers set CANCELLED
 * from the main thread to stop one under way.
 */
public enum CancelMode {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
