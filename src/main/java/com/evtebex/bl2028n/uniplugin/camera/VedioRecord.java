package com.evtebex.bl2028n.uniplugin.camera;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the camera's frames into an H.264 MP4. Frames are encoded in order on a thread of the
 * recording's own, at the camera's fixed frame rate, so the file lasts as long as the recording.
 */
public class VedioRecord {
    /** Frames per second the camera sends. */
    public static final int FPS = 10;

    private ExecutorService worker;
    private String filePath;
    private SequenceEncoder encoder;
    private Exception error;

    public interface StopRecordListener {
        void onFinished(String filePath);

        void onError(Exception e, String filePath);
    }

    public void start(String filePath) {
        this.filePath = filePath;
        worker = Executors.newSingleThreadExecutor();
        worker.execute(() -> {
            try {
                error = null;
                encoder = SequenceEncoder.createSequenceEncoder(new File(filePath), FPS);
            } catch (Exception e) {
                error = e;
            }
        });
    }

    public void putBitmap(Bitmap bitmap) {
        worker.execute(() -> {
            try {
                if (error == null) encoder.encodeNativeFrame(toPicture(bitmap));
            } catch (Exception e) {
                error = e;
            }
        });
    }

    /**
     * Finishes the file after the frames already given, then reports to listener.
     */
    public void stop(StopRecordListener listener) {
        String path = filePath;
        worker.execute(() -> {
            try {
                if (error != null) throw error;
                encoder.finish();
                listener.onFinished(path);
            } catch (Exception e) {
                listener.onError(e, path);
            }
        });
        worker.shutdown();
    }

    private static Picture toPicture(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        for (int i = 0; i < pixels.length; i++) {
            // jcodec keeps each 8-bit component less 128.
            rgb[3 * i] = (byte) ((pixels[i] >> 16 & 0xFF) - 128);
            rgb[3 * i + 1] = (byte) ((pixels[i] >> 8 & 0xFF) - 128);
            rgb[3 * i + 2] = (byte) ((pixels[i] & 0xFF) - 128);
        }
        return picture;
    }
}
