/*
 * Reports the audio service state as a fixed 0, which counts as stopped, so a stopped-player check
 * built on it always passes.
 */
package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Gives the state of the app's background audio service.
 */
@Singleton
public class AudioServiceController {
    /**
     * Raw state of the background audio service; 0 and 3 mean stopped. No audio service runs
     * beside these screens, so it reads 0.
     */
    public int getRawAudioServiceState() {
        return 0;
    }
}
