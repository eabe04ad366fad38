/*
 * Stand-in for the phone's microphone, for runs under Robolectric only (registered for every run in
 * src/test/resources/robolectric.properties). Robolectric's MediaRecorder records nothing, so no
 * clip would ever exist. This shadow writes what a recorder set to 3GPP with AMR-NB writes for a
 * silent room: one 12.2 kbit/s speech frame with all-zero parameters (32 bytes) per 20 ms of the
 * recording, in a 3GPP file at the output path, made when the recording starts and filled when it
 * stops. Like the real recorder it writes through the file that it opened at the start, so a file
 * renamed meanwhile gets the clip, and it stops writing when the file would pass the maximum size
 * and reports that to its info listener.
 */
package de.dravitra.nerdalarm.stubs;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private static final int FRAME_BYTES = 32;
    private static final int FRAME_MILLIS = 20;
    private static final int SAMPLES_PER_FRAME = 160;
    /** ftyp and moov around the frames; the maximum size leaves room for them. */
    private static final int FILE_OVERHEAD = 600;

    @RealObject
    private MediaRecorder recorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sizeReached = this::onSizeReached;
    private long startMillis;
    private boolean full;
    private RandomAccessFile file;

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            file = new RandomAccessFile(getOutputPath(), "rw");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        startMillis = SystemClock.uptimeMillis();
        full = false;
        writeClip(0);
        if (getMaxFileSize() > 0) {
            handler.postDelayed(sizeReached, maxFrames() * FRAME_MILLIS);
        }
    }

    @Implementation
    @Override
    protected void stop() {
        handler.removeCallbacks(sizeReached);
        if (!full) {
            long frames = Math.max(1, (SystemClock.uptimeMillis() - startMillis) / FRAME_MILLIS);
            writeClip(getMaxFileSize() > 0 ? Math.min(frames, maxFrames()) : frames);
        }
        try {
            file.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.stop();
    }

    private long maxFrames() {
        return (getMaxFileSize() - FILE_OVERHEAD) / FRAME_BYTES;
    }

    private void onSizeReached() {
        writeClip(maxFrames());
        full = true;
        if (getInfoListener() != null) {
            getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        }
    }

    private void writeClip(long frames) {
        int count = (int) frames;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            byte[] ftyp = box("ftyp", "3gp4".getBytes(), ints(0x200), "3gp4isom".getBytes());
            out.write(ftyp);
            out.writeInt(8 + count * FRAME_BYTES);
            out.writeBytes("mdat");
            byte[] frame = new byte[FRAME_BYTES];
            frame[0] = 0x3C; // frame type 7 (12.2 kbit/s), quality bit set
            for (int i = 0; i < count; i++) {
                out.write(frame);
            }
            out.write(moov(count, ftyp.length + 8));
            out.flush();
            file.setLength(0);
            file.seek(0);
            file.write(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The movie header with one AMR track whose samples lie in one chunk at chunkOffset. */
    private static byte[] moov(int frames, int chunkOffset) {
        int millis = frames * FRAME_MILLIS;
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, millis, 0x10000), shorts(0x100, 0),
                ints(0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2));
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, millis, 0, 0), shorts(0, 0, 0x100, 0),
                ints(matrix), ints(0, 0));
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 8000, frames * SAMPLES_PER_FRAME), shorts(0x55C4, 0));
        byte[] hdlr = box("hdlr", ints(0, 0), "soun".getBytes(), ints(0, 0, 0), "SoundHandle\0".getBytes());
        byte[] samr = box("samr", new byte[6], shorts(1), ints(0, 0), shorts(2, 16, 0, 0), ints(8000 << 16),
                box("damr", "none".getBytes(), new byte[]{0}, shorts(0x80), new byte[]{0, 1}));
        byte[] stbl = box("stbl",
                box("stsd", ints(0, 1), samr),
                box("stts", ints(0, 1, frames, SAMPLES_PER_FRAME)),
                box("stsc", ints(0, 1, 1, frames, 1)),
                box("stsz", ints(0, FRAME_BYTES, frames)),
                box("stco", ints(0, 1, chunkOffset)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)),
                box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        return box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, minf)));
    }

    private static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            int size = 8;
            for (byte[] part : parts) {
                size += part.length;
            }
            out.writeInt(size);
            out.writeBytes(type);
            for (byte[] part : parts) {
                out.write(part);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] ints(int... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (int value : values) {
                out.writeInt(value);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static byte[] shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[2 * i] = (byte) (values[i] >> 8);
            bytes[2 * i + 1] = (byte) values[i];
        }
        return bytes;
    }
}
