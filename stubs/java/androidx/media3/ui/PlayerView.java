// Stand-in for androidx.media3 (not served here): only the members this app calls; it decodes and draws nothing.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

// An empty FrameLayout that keeps its settings. It has no controller views: showController and
// hideController only track visibility and tell the listener (VISIBLE or GONE).
public class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private Player player;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    private int showBuffering = SHOW_BUFFERING_NEVER;
    private int controllerShowTimeoutMs = 5_000;
    private boolean controllerAutoShow = true;
    private boolean showSubtitleButton;
    private boolean keepContentOnPlayerReset;
    private boolean useController = true;
    private boolean controllerVisible;
    private ControllerVisibilityListener controllerVisibilityListener;

    public PlayerView(Context context) { super(context); }

    /**
     * Only stores the player, with no looper checks and nothing attached, whereas media3's
     * PlayerView must be called on the main thread, wants a player on the main looper, and
     * connects its surface and listeners.
     */
    public void setPlayer(Player player) { this.player = player; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
    public void setKeepContentOnPlayerReset(boolean keep) { keepContentOnPlayerReset = keep; }
    public void setControllerShowTimeoutMs(int timeoutMs) { controllerShowTimeoutMs = timeoutMs; }
    public void setControllerAutoShow(boolean autoShow) { controllerAutoShow = autoShow; }
    public void setShowSubtitleButton(boolean show) { showSubtitleButton = show; }
    public void setControllerVisibilityListener(ControllerVisibilityListener listener) { controllerVisibilityListener = listener; }

    public void setUseController(boolean useController) {
        if (!useController) hideController();
        this.useController = useController;
    }

    public void showController() { if (useController) setControllerVisible(true); }
    public void hideController() { setControllerVisible(false); }

    private void setControllerVisible(boolean visible) {
        if (visible == controllerVisible) return;
        controllerVisible = visible;
        if (controllerVisibilityListener != null) controllerVisibilityListener.onVisibilityChanged(visible ? VISIBLE : GONE);
    }
}
