package io.renreria.sdk.mediation;

import android.app.Activity;

import io.renreria.sdk.AdFormat;
import io.renreria.sdk.AdInfo;
import io.renreria.sdk.bid.RenreriaBid;
import io.renreria.sdk.utils.CancellableTask;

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

    @Nullable
    String getUnitId();

    @Nullable
    AdFormat getFormat();

    double getPrice();

    int getPriority();

    @Nullable
    RenreriaBid getBid();

    /**
     * Boxed Boolean, so null is a third state besides true and false.
     */
    @Nullable
    Boolean getBiddingSupported();

    /**
     * Boxed Double, so null revenue differs from a revenue of zero.
     */
    @Nullable
    Double getRevenue();

    boolean isAdReady();

    /**
     * The returned task may be null, so check it before cancelling; completion returns Kotlin
     * Unit.
     */
    @Nullable
    CancellableTask requestBid(
            double floorPrice,
            @NotNull Function2<? super RenreriaBid, ? super Error, Unit> completion
    );

    /**
     * Only floorPrice and completion are required; the completion's first argument is untyped
     * Object.
     */
    void loadAd(
            double floorPrice,
            @Nullable Object unitId,
            @Nullable WeakReference<Activity> rootController,
            @Nullable RenreriaBid bid,
            @Nullable AdInfo adInfo,
            @NotNull Function3<Object, ? super String, ? super Error, Unit> completion
    );
}
