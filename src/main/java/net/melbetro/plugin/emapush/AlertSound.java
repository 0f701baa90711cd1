/*
 * Pairs a clamped 0 to 7 priority with the asset sound for one alarm type.
 */
package net.melbetro.plugin.emapush;

import android.content.res.AssetFileDescriptor;

class AlertSound {
    public int priority;
    public AssetFileDescriptor sound;

    AlertSound(int pri, AssetFileDescriptor sd) {
        priority = pri;
        sound = sd;
    }
}
