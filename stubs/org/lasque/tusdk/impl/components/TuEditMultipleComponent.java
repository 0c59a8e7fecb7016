// Stand-in for TuSDK's multiple-edit component: no editing; showComponent hands its input back unchanged.
package org.lasque.tusdk.impl.components;

import android.graphics.Bitmap;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponent;

import java.io.File;

public class TuEditMultipleComponent extends TuSdkComponent {
    private final TuSdkComponentDelegate delegate;
    private final TuSdkResult input = new TuSdkResult();

    public TuEditMultipleComponent(TuSdkComponentDelegate delegate) {
        this.delegate = delegate;
    }

    public TuEditMultipleComponent setImage(Bitmap image) {
        input.image = image;
        return this;
    }

    public TuEditMultipleComponent setImageSqlInfo(TuSdkResult.ImageSqlInfo info) {
        input.imageSqlInfo = info;
        return this;
    }

    public TuEditMultipleComponent setTempFilePath(File file) {
        input.imageFile = file;
        return this;
    }

    public TuEditMultipleComponent setAutoDismissWhenCompleted(boolean b) {
        return this;
    }

    @Override
    public void showComponent() {
        delegate.onComponentFinished(input, null, null);
    }
}
