// Stand-in for the TikTok Business SDK.
package com.tiktok.appevents.base;

public enum EventName {
    REGISTRATION,
    COMPLETE_TUTORIAL
}
