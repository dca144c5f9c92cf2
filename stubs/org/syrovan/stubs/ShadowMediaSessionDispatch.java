package org.syrovan.stubs;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's media-session dispatch, which crosses the system server and so has no
 * working binder under Robolectric. A session remembers the callback that its owner sets; each
 * TransportControls call of a controller made from that session's token is posted to that
 * callback on the callback's handler (the main looper unless one is given), as Android does. A
 * released session no longer receives anything. Registered in robolectric.properties.
 */
@Implements(MediaSession.class)
public class ShadowMediaSessionDispatch {
    private static final Map<MediaSession.Token, MediaSession.Callback> CALLBACKS = new IdentityHashMap<>();
    private static final Map<MediaSession.Token, Handler> HANDLERS = new IdentityHashMap<>();

    @RealObject
    private MediaSession realSession;

    @Implementation
    protected void setCallback(MediaSession.Callback callback, Handler handler) {
        MediaSession.Token token = realSession.getSessionToken();
        CALLBACKS.put(token, callback);
        HANDLERS.put(token, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    /**
     * Unlike Android's release, which also ends the session in the system, this only drops the
     * stored callback and handler, so later controls on its token do nothing.
     */
    @Implementation
    protected void release() {
        MediaSession.Token token = realSession.getSessionToken();
        CALLBACKS.remove(token);
        HANDLERS.remove(token);
    }

    @Resetter
    public static void reset() {
        CALLBACKS.clear();
        HANDLERS.clear();
    }

    static void dispatch(MediaController controller, Consumer<MediaSession.Callback> call) {
        MediaSession.Token token = controller.getSessionToken();
        MediaSession.Callback callback = CALLBACKS.get(token);
        if (callback != null) {
            HANDLERS.get(token).post(() -> call.accept(callback));
        }
    }

    /** The controls that the service's receiver calls, each handed to the session's callback. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @RealObject
        private MediaController.TransportControls realControls;

        private void dispatch(Consumer<MediaSession.Callback> call) {
            ShadowMediaSessionDispatch.dispatch(ReflectionHelpers.getField(realControls, "this$0"), call);
        }

        @Implementation
        protected void play() {
            dispatch(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            dispatch(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void skipToNext() {
            dispatch(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            dispatch(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void fastForward() {
            dispatch(MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind() {
            dispatch(MediaSession.Callback::onRewind);
        }

        @Implementation
        protected void seekTo(long position) {
            dispatch(callback -> callback.onSeekTo(position));
        }
    }
}
