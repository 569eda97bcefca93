/*
 * Receives the events of one call: hang-up, incoming text or raw data, and whether a message with
 * a given request id was sent or failed.
 */
package com.zalvotor.network.protocol.api;

import com.zalvotor.network.protocol.Call;

/**
 * Events of a call: its end, received text and data, and the fate of sent data.
 */
public interface CallListener {

    void callHangup(Call call);

    void textReceived(Call call, String text);

    void rawDataReceived(Call call, byte[] data);

    void onMessageSent(Call call, long requestId);

    void onMessageSendingError(Call call, long requestId);
}
