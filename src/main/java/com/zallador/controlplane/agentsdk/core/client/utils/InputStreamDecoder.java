/*
 * Lets Spring's codec pipeline hand back a response body as an InputStream. canDecode accepts only
 * the exact InputStream target type, and decode copies the joined buffer into a byte array held in
 * memory.
 */
package com.zallador.controlplane.agentsdk.core.client.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.springframework.core.ResolvableType;
import org.springframework.core.codec.AbstractDataBufferDecoder;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;

/**
 * Decodes a whole response body, of any media type, into an {@link InputStream}.
 */
public final class InputStreamDecoder extends AbstractDataBufferDecoder<InputStream> {

    public InputStreamDecoder() {
        super(MimeTypeUtils.ALL);
    }

    @Override
    public boolean canDecode(ResolvableType elementType, MimeType mimeType) {
        // Requires exactly InputStream, not a subtype, before the superclass checks the media
        // type.
        return InputStream.class.equals(elementType.toClass()) && super.canDecode(elementType, mimeType);
    }

    @Override
    public InputStream decode(DataBuffer buffer, ResolvableType targetType, MimeType mimeType, Map<String, Object> hints) {
        byte[] bytes = new byte[buffer.readableByteCount()];
        buffer.read(bytes);
        // Releases the buffer once its bytes are copied, since the returned stream reads only from
        // the array.
        DataBufferUtils.release(buffer);
        return new ByteArrayInputStream(bytes);
    }
}
