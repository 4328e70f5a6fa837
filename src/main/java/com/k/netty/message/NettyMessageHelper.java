package com.k.netty.message;

import io.netty.buffer.ByteBuf;

/**
 * Turns one buffer into a message; the default decoder in the client pipeline is built from this
 * helper when no decoder class is configured.
 */
public interface NettyMessageHelper {

    /**
     * Convert object from buffer
     *
     * @param buf buffer to be converted
     * @return returns the converted object
     * @throws Exception if there was an error converting object from buffer
     */
    NettyMessage deserialize(final ByteBuf buf) throws Exception;
}
