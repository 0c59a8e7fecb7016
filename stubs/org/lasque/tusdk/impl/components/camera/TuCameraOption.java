// Stand-in for TuSDK's camera options: the settings are accepted and have no effect on the stand-in camera.
package org.lasque.tusdk.impl.components.camera;

import org.lasque.tusdk.core.struct.TuSdkSize;

public class TuCameraOption {
    public void setSaveToAlbum(boolean b) {
    }

    public void setOutputSize(TuSdkSize size) {
    }

    public void setEnableFilters(boolean b) {
    }

    public void setShowFilterDefault(boolean b) {
    }

    public void setEnableFilterConfig(boolean b) {
    }

    public void setSaveLastFilter(boolean b) {
    }

    public void setAutoSelectGroupDefaultFilter(boolean b) {
    }

    public void setEnableFiltersHistory(boolean b) {
    }

    public void setEnableOnlineFilter(boolean b) {
    }

    public void setDisplayFiltersSubtitles(boolean b) {
    }

    public void setCameraViewRatio(float ratio) {
    }

    public void setEnableLongTouchCapture(boolean b) {
    }

    public TuCameraFragment fragment() {
        return new TuCameraFragment();
    }
}
