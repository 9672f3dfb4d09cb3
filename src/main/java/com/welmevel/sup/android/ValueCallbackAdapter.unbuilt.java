// The Helpshift web chat role of ValueCallbackAdapter (any kind but 0), out of the build: no job reaches it.
import app.webchat.WebChatFragment;

import com.helpshift.activities.HSMainActivity;

import logging.LogHelper;
            default:
                WebChatFragment chatFragment = (WebChatFragment) this.target;
                String result = (String) value;
                // No separator is added, so the result is appended directly after "webchat".
                LogHelper.log(null, "HSChatFragment", "Back press handle from webchat" + result);
                HSMainActivity host = chatFragment.hostActivity;
                // Once the fragment has no host, the result is dropped.
                if (host != null) {
                    // parseBoolean is true only for "true" in any case. Null or any other text,
                    // including a quoted "\"true\"", gives false.
                    host.G(Boolean.parseBoolean(result));
                    return;
                }
                return;
