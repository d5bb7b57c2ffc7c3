package io.renreria.sdk.mediation;

import android.app.Activity;

import io.renreria.sdk.AdFormat;
import io.renreria.sdk.AdInfo;
import io.renreria.sdk.bid.RenreriaBid;
import io.renreria.sdk.utils.Timer;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Ad {
    @NotNull
    String name();

    @NotNull
    String slug();

    /**
     * The network id (1 to 19); waterfall ids and analytics use it.
     */
    int networkId();

    @Nullable
    AdFormat getFormat();

    double price();

    @Nullable
    RenreriaBid bid();

    /**
     * Boxed Boolean, so null is a third state besides true and false: such an entry is neither
     * a bidder nor a waterfall network.
     */
    @Nullable
    Boolean isBidding();

    boolean isAdReady();

    /**
     * The returned task may be null, so check it before cancelling; completion returns Kotlin
     * Unit.
     */
    @Nullable
    Timer requestBid(
            double timeout,
            @NotNull Function2<? super RenreriaBid, ? super Error, Unit> completion
    );

    /**
     * Only timeout and completion are required; the completion's first argument is untyped
     * Object.
     */
    void loadAd(
            double timeout,
            @Nullable Object unitId,
            @Nullable WeakReference<Activity> rootController,
            @Nullable RenreriaBid bid,
            @Nullable AdInfo adInfo,
            @NotNull Function3<Object, ? super String, ? super Error, Unit> completion
    );
}
