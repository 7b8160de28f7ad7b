/*
 * Creates video-chat team messages that store only the file name of a video URL in the body and
 * rebuild the full Uri on demand through the application's buildVideoChatUri. A fresh random uuid
 * and the current time are assigned on creation.
 */
package com.velrovia.teamup.model.message;

import android.content.Context;
import android.net.Uri;

import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.Message;

import java.util.UUID;

public class VideoChatMessage extends Message {

    public VideoChatMessage(String chatSenderId, Uri url, String teamId) {
        super(UUID.randomUUID().toString(), chatSenderId,
                System.currentTimeMillis(), System.currentTimeMillis(), null, null,
                Type.VIDEO_CHAT, null,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null, null, null, null,
                null, teamId);

        setUrl(url);
    }

    public void setUrl(Uri url) {
        // Keeps only the last path segment, so for a Uri ending in /calls/abc.mp4 the body becomes
        // abc.mp4 and the host and earlier segments are dropped.
        setBody(url.getLastPathSegment());
    }

    public Uri getUrl(Context context) {
        String fileName = getBody();
        if(fileName == null || fileName.isEmpty()) {
            return null;
        } else {
            return TeamUpApplication.get(context).buildVideoChatUri(fileName);
        }
    }

    /**
     * Static counterpart for any Message, returning null when its body is null or empty.
     */
    public static Uri getUrl(Context context, Message message) {
        String fileName = message.getBody();
        if(fileName == null || fileName.isEmpty()) {
            return null;
        } else {
            return TeamUpApplication.get(context).buildVideoChatUri(fileName);
        }
    }
}
