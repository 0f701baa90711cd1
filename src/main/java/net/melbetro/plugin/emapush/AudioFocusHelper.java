/*
 * Wraps construction of an AudioFocusRequest.Builder for the given focus-gain type.
 */
package net.melbetro.plugin.emapush;

import android.media.AudioFocusRequest;

public abstract class AudioFocusHelper {
    public static AudioFocusRequest.Builder createBuilder(int audioFocus) {
        return new AudioFocusRequest.Builder(audioFocus);
    }
}
