package cn.valbetor.tiny.net;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options kept by GlideRequests (the shape Glide's generator gives its
 * GlideOptions).
 */
public final class GlideRequestOptions extends RequestOptions {
}
