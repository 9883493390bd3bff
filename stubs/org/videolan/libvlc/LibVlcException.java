package org.videolan.libvlc;

/**
 * Stand-in for LibVLC's old Java API (a native renderer, not rebuilt here): the player could not
 * be started.
 */
public class LibVlcException extends Exception {
}
