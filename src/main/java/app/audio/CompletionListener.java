/*
 * Handles the end of playback for one SupMediaPlayer. It records state 8 on the player and, when a
 * completion track is attached, sends an "onSoundEnd" call through that track's bridge with the
 * asset name as a JSON payload.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;

import com.welmevel.sup.android.WebViewBridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final SupMediaPlayer player;

    public CompletionListener(SupMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        SupMediaPlayer player = this.player;
        // The state is stored before the track check, so the player is marked finished even when
        // no completion track is attached.
        player.setState(8);
        SoundPlayer track = player.completionTrack;
        if (track != null) {
            String assetName = track.assetName;
            String message = "onCompletion: " + assetName;
            Log.d("j4.o", message);
            WebViewBridge bridge = track.bridge;
            try {
                // For an asset named "intro" the payload is {"soundFile":"intro"}.
                JSONObject object = new JSONObject();
                object.put("soundFile", assetName);
                bridge.callNativeAppInterface("onSoundEnd", object.toString(), null);
            } catch (JSONException e) {
                // A failure to build the JSON is recorded on the activity, and the end-of-sound
                // call is not sent.
                bridge.activity.recordException("Json string creating failed.", e);
            }
        }
    }
}
