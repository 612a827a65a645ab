/*
 * Glide loads this class by its fixed name as the app's generated module and forwards every option
 * and component registration to TinyGlideModule. It also supplies a RequestManager factory, so
 * every request manager Glide creates is a GlideRequests. The class must live in the
 * com.bumptech.glide package because getExcludedModuleClasses and getRequestManagerFactory are
 * package-private in GeneratedAppGlideModule and can only be overridden from that package.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.Set;

import cn.valbetor.tiny.net.GlideRequests;
import cn.valbetor.tiny.net.TinyGlideModule;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The app's Glide module as Glide looks it up by this name (written by hand in the shape of
 * Glide's generated class): TinyGlideModule's options and components, GlideRequests as the
 * request manager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * A single TinyGlideModule instance serves the options, component and manifest calls alike.
     */
    private final TinyGlideModule appGlideModule = new TinyGlideModule();

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Whether Glide also scans the manifest for older-style modules is decided by
        // TinyGlideModule.
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no library module registered with Glide is excluded.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide calls this factory for each lifecycle scope it tracks. Returning GlideRequests
        // lets callers cast the manager to the app's typed request API.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
