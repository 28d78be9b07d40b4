// Stand-in for android-gif-drawable (its native library cannot load on the JVM): shows the first frame; start() plays one loop, as long as the GIF's summed frame delays.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends BitmapDrawable {
    private final int mDuration;
    private final List<AnimationListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoopEnd = () -> {
        // loopNumber is always 0 here; android-gif-drawable passes the index of the loop that has
        // just ended, counting up from 0.
        for (AnimationListener listener : mListeners) listener.onAnimationCompleted(0);
    };

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res.openRawResource(id)));
    }

    private GifDrawable(Resources res, byte[] gif) {
        super(res, BitmapFactory.decodeByteArray(gif, 0, gif.length));
        mDuration = duration(gif);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    // Sums the delays (1/100 s) of the graphic control extensions, walking the GIF's blocks.
    private static int duration(byte[] b) {
        int ms = 0;
        int i = 13;
        if ((b[10] & 0x80) != 0) i += 3 << ((b[10] & 7) + 1);
        while (b[i] != 0x3B) {
            if (b[i] == 0x21) {
                if ((b[i + 1] & 0xFF) == 0xF9) ms += ((b[i + 5] & 0xFF) << 8 | (b[i + 4] & 0xFF)) * 10;
                i += 2;
            } else {
                if ((b[i + 9] & 0x80) != 0) i += 3 << ((b[i + 9] & 7) + 1);
                i += 11;
            }
            while (b[i] != 0) i += (b[i] & 0xFF) + 1;
            i++;
        }
        return ms;
    }

    public void addAnimationListener(AnimationListener listener) {
        mListeners.add(listener);
    }

    public void start() {
        mHandler.removeCallbacks(mLoopEnd);
        mHandler.postDelayed(mLoopEnd, mDuration);
    }

    public void stop() {
        mHandler.removeCallbacks(mLoopEnd);
    }
}
