// Stand-in for an audio device's clip: it keeps the clip's length and plays it in silence, in
// real time, reporting START and STOP to its listeners. Not a real device.
package stub.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Unlike a real Clip, which plays the bytes it is opened with, it keeps only their count in
 * frames, so any data yields silence of that length.
 */
public class NullClip implements Clip {
    private final Vector listeners = new Vector();
    private AudioFormat format;
    private int frames;
    private boolean open;
    private volatile boolean running;
    private volatile long position;
    private int loops;
    private Thread player;

    public void open(AudioFormat f, byte[] data, int offset, int size) {
        format = f;
        frames = size / Math.max(1, f.getFrameSize());
        open = true;
        notify(LineEvent.Type.OPEN);
    }

    public void open(AudioInputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        open(stream.getFormat(), out.toByteArray(), 0, out.size());
    }

    private long frameMicros() {
        return (long) (1000000L / Math.max(1f, format.getFrameRate()));
    }

    public synchronized void start() {
        if (running || !open) {
            return;
        }
        running = true;
        notify(LineEvent.Type.START);
        player = new Thread() {
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    position = Math.min(frames, position + 10000 / Math.max(1, frameMicros()));
                    if (position >= frames) {
                        if (loops != 0) {
                            loops = loops > 0 ? loops - 1 : loops;
                            position = 0;
                        } else {
                            NullClip.this.stop();
                        }
                    }
                }
            }
        };
        player.start();
    }

    public synchronized void stop() {
        if (running) {
            running = false;
            notify(LineEvent.Type.STOP);
        }
    }

    public void loop(int count) {
        loops = count;
        start();
    }

    private void notify(LineEvent.Type type) {
        LineEvent event = new LineEvent(this, type, position);
        for (int i = 0; i < listeners.size(); i++) {
            ((LineListener) listeners.elementAt(i)).update(event);
        }
    }

    public void close() {
        stop();
        open = false;
        notify(LineEvent.Type.CLOSE);
    }

    public int getFrameLength() {
        return frames;
    }

    public long getMicrosecondLength() {
        return frames * frameMicros();
    }

    public void setFramePosition(int frame) {
        position = frame;
    }

    public void setMicrosecondPosition(long micros) {
        position = micros / Math.max(1, frameMicros());
    }

    /**
     * A real Clip sets the frames a loop repeats and rejects bad points; this stub ignores both,
     * so a loop always spans the whole clip.
     */
    public void setLoopPoints(int start, int end) {
    }

    /**
     * A real line blocks here until buffered data has played; this stub returns at once.
     */
    public void drain() {
    }

    public void flush() {
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isActive() {
        return running;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return frames * (format == null ? 1 : format.getFrameSize());
    }

    public int available() {
        return 0;
    }

    public int getFramePosition() {
        return (int) position;
    }

    public long getLongFramePosition() {
        return position;
    }

    public long getMicrosecondPosition() {
        return position * frameMicros();
    }

    public float getLevel() {
        return 0f;
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(Clip.class, format);
    }

    public void open() {
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type type) {
        return false;
    }

    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("no controls");
    }

    public void addLineListener(LineListener listener) {
        listeners.addElement(listener);
    }

    public void removeLineListener(LineListener listener) {
        listeners.removeElement(listener);
    }
}
