package io.renreria.sdk.mediation;

import android.app.Activity;

import io.renreria.sdk.AdInfo;
import io.renreria.sdk.BIDRevenueDelegate;
import io.renreria.sdk.cache.CacheableAd;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.Nullable;

/**
 * Adds showing and teardown to a cacheable ad. This is the waterfall entry type.
 */
public interface AdNetwork extends CacheableAd {
    /**
     * Whether show reports its outcome through the completion; otherwise returning from show
     * counts as shown.
     */
    boolean hasShowCallback();

    /**
     * Every argument may be null, including completion, so callers must handle an absent callback.
     */
    void show(
            @Nullable WeakReference<Activity> rootController,
            @Nullable Object unitId,
            @Nullable BIDRevenueDelegate delegate,
            @Nullable AdInfo rewardedData,
            @Nullable Function3<Object, ? super Boolean, ? super Error, Unit> completion
    );

    void destroy();
}
