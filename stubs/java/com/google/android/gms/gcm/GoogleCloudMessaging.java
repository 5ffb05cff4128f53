/*
 * Stand-in for Google Cloud Messaging (Google's push server, not served by any registry): reads
 * the type of a received push intent and makes registration tokens locally.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Context _context;

    private GoogleCloudMessaging(Context context) {
        _context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The intent's "message_type" extra, or MESSAGE_TYPE_MESSAGE when it has none (a plain push
     * message).
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * A registration token made from the app's package name and the sender ids, for example
     * "ca.valvinor.heathealth:12345". Several sender ids are joined with commas.
     *
     * @throws IOException never in the stand-in; the real server call can fail
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id given");
        }
        StringBuilder token = new StringBuilder(_context.getPackageName()).append(':');
        for (int i = 0; i < senderIds.length; i++) {
            if (i > 0) {
                token.append(',');
            }
            token.append(senderIds[i]);
        }
        return token.toString();
    }
}
