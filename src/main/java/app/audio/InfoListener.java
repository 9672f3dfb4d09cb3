/*
 * Turns MediaPlayer info codes into readable names and logs them with the extra value. It never
 * changes player state and never claims to have handled the event.
 */
package app.audio;

import android.media.MediaPlayer;
import android.util.Log;


public final class InfoListener implements MediaPlayer.OnInfoListener {
    public final SupMediaPlayer player;

    public InfoListener(SupMediaPlayer player) {
        this.player = player;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        StringBuilder info = new StringBuilder();
        String tag;

        // Codes 1, 3, 901 and 902 are tested one after another first; the 700 range and then the
        // 800 range are matched by the nested switches.
        if (what != 1) {
            if (what != 3) {
                if (what != 901) {
                    if (what != 902) {
                        switch (what) {
                            case 700:
                                tag = "MEDIA_INFO_VIDEO_TRACK_LAGGING";
                                break;
                            case 701:
                                tag = "MEDIA_INFO_BUFFERING_START";
                                break;
                            case 702:
                                tag = "MEDIA_INFO_BUFFERING_END";
                                break;
                            case 703:
                                tag = "MEDIA_INFO_NETWORK_BANDWIDTH";
                                break;
                            default:
                                switch (what) {
                                    case 800:
                                        tag = "MEDIA_INFO_BAD_INTERLEAVING";
                                        break;
                                    case 801:
                                        tag = "MEDIA_INFO_NOT_SEEKABLE";
                                        break;
                                    case 802:
                                        tag = "MEDIA_INFO_METADATA_UPDATE";
                                        break;
                                    default:
                                        // Any code outside the named ones is still logged. For
                                        // example, code 5 becomes "undefined media info (what:
                                        // 5)".
                                        tag = "undefined media info (what: " + what + ")";
                                        break;
                                }
                                break;
                        }
                    } else {
                        tag = "MEDIA_INFO_SUBTITLE_TIMED_OUT";
                    }
                } else {
                    tag = "MEDIA_INFO_UNSUPPORTED_SUBTITLE";
                }
            } else {
                tag = "MEDIA_INFO_VIDEO_RENDERING_START";
            }
        } else {
            tag = "MEDIA_INFO_UNKNOWN";
        }

        // For what 701 and extra 0 the logged text is "MEDIA_INFO_BUFFERING_START(extra: 0)".
        String message = info.append(tag).append("(extra: ").append(extra).append(")").toString();
        Log.d("j4.l", message);

        // False reports the info as not handled, so it has no effect beyond the log line.
        return false;
    }
}
