// Stand-in for android-gif-drawable (its native library cannot load on the JVM): told when a loop ends.
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
