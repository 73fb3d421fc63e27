/*
 * Activity contract: supplies the video file and ratio, receives filter selections.
 */
package com.garderia.invitekaro.view;

import java.io.File;

interface TrimHost {
    File getVideoFile();
    double getVideoRatio();
    void onFilterSelected(int position);
}
