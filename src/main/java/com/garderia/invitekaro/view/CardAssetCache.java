package com.garderia.invitekaro.view;

import java.io.File;

/**
 * The host of the effect panels: whether a job is in progress, the change from one effect to
 * another, the preview of an effect, the preview paused at a trim position, and an effect's file.
 */
interface CardAssetCache {
    boolean isBusy();

    boolean changeFilter(int oldId, int newId);

    void playEffect(int effectId);

    void pausePreviewAt(long position, long duration);

    File getEffectFile(int effectId);
}
