package org.selveno.community.contentgovernance.ai;

/**
 * One image shown to a vision-capable model.
 *
 * @param id        the index of this image in the request
 * @param mediaType the image's media type, e.g. {@code image/png}
 * @param base64    the image bytes, base64-encoded
 */
public record LlmImage(int id, String mediaType, String base64) {
}
