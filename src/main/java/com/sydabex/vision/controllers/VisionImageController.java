package com.sydabex.vision.controllers;

import com.sydabex.common.controllers.ImageControllerBase;

/**
 * The bitmaps of the shared screen (frames, canvas buffers, cursors), each with its key.
 */
public class VisionImageController extends ImageControllerBase {

    public static VisionImageController getInstance() {
        return LazyHolder.INSTANCE;
    }

    private static class LazyHolder {
        static final VisionImageController INSTANCE = new VisionImageController();
    }
}
