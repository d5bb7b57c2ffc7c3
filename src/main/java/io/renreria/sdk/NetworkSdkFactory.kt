/*
 * Builds ad adapters from fully qualified class names by reflection, so an adapter class only has
 * to be present at runtime. The companion forType picks a subclass for a network code. Callers
 * then use the open create methods, which return null here. Subclasses override them to call a
 * load helper with their own class name. Each load helper chooses a public constructor by which
 * optional values are null, invokes it, and casts the result to the delegate interface. Lookup and
 * construction failures become a logged null.
 */
package io.renreria.sdk

import io.renreria.sdk.protocols.BIDBannerAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDBannerAdapterProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDFullscreenAdapterProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterDelegateProtocol
import io.renreria.sdk.protocols.BIDNetworkAdapterProtocol

import java.lang.reflect.InvocationTargetException

/**
 * Open so each network can supply a subclass; any create method that a subclass does not override
 * yields null for that ad kind.
 */
open class NetworkSdkFactory {
    /**
     * Log tag shared by every failure message of the load helpers, including calls made from
     * subclasses.
     */
    val tag = "NetworkSdkFactory"
    /**
     * The constructor is chosen only by whether appKey is null. Null picks (protocol, String,
     * String) with appId and appSignature; otherwise (protocol, String, String, String) gets
     * appId, appKey and appSignature. Example: passing appId and appSignature = "s" with no appKey
     * uses the three-argument constructor, with "s" last. Only the five reflection exceptions
     * below are caught, so a class that does not implement BIDNetworkAdapterDelegateProtocol makes
     * the cast throw ClassCastException out of this method.
     */
    fun loadNetworkAdapter(
        networkAdapterProtocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String? = null,
        appSignature: String? = null,
        className: String,
        adName: String
    ): BIDNetworkAdapterDelegateProtocol? {
        return try {
            val adapterClass = Class.forName(className)
            val adapter = if (appKey == null) {
                // getConstructor matches only a public constructor with exactly these parameter
                // types; any other shape lands in NoSuchMethodException and is logged as "not
                // found".
                val constructor = adapterClass.getConstructor(
                    BIDNetworkAdapterProtocol::class.java,
                    String::class.java,
                    String::class.java
                )
                constructor.newInstance(networkAdapterProtocol, appId, appSignature)
            } else {
                val constructor = adapterClass.getConstructor(
                    BIDNetworkAdapterProtocol::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
                constructor.newInstance(networkAdapterProtocol, appId, appKey, appSignature)
            }
            adapter as BIDNetworkAdapterDelegateProtocol
        } catch (e: ClassNotFoundException) {
            // Each branch prints the stack trace and logs one line naming adName, then returns
            // null, so callers see only a missing adapter.
            e.printStackTrace()
            BIDLog.d(tag, "SDK $adName adapter not found")
            null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            BIDLog.d(tag, "SDK $adName adapter not found")
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            BIDLog.d(tag, "SDK $adName adapter error: IllegalAccessException")
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            BIDLog.d(tag, "SDK $adName adapter error: InstantiationException")
            null
        } catch (e: InvocationTargetException) {
            // An exception thrown by the adapter's own constructor arrives wrapped in
            // InvocationTargetException, so its cause shows only in the printed stack trace.
            e.printStackTrace()
            BIDLog.d(tag, "SDK $adName adapter error: InvocationTargetException")
            null
        }
    }

    /**
     * Switches on adPrice. Null uses (protocol, String, boolean), and any value, even 0.0, uses
     * (protocol, String, boolean, double). Boolean and Double are looked up as primitive types, so
     * the adapter must declare boolean and double rather than their boxed forms.
     */
    fun loadFullscreenAdapter(
        fullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?,
        adSize: String?,
        isRewarded: Boolean,
        adPrice: Double?,
        className: String,
        adName: String
    ): BIDFullscreenAdapterDelegateProtocol? {
        return try {
            val adapterClass = Class.forName(className)
            val adapter = if (adPrice == null) {
                val constructor = adapterClass.getConstructor(
                    BIDFullscreenAdapterProtocol::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType
                )
                constructor.newInstance(fullscreenAdapterProtocol, adSize, isRewarded)
            } else {
                val constructor = adapterClass.getConstructor(
                    BIDFullscreenAdapterProtocol::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    Double::class.javaPrimitiveType
                )
                constructor.newInstance(fullscreenAdapterProtocol, adSize, isRewarded, adPrice)
            }
            adapter as BIDFullscreenAdapterDelegateProtocol
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            BIDLog.d(tag, "Fullscreen $adName adapter not found")
            null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            BIDLog.d(tag, "Fullscreen $adName adapter not found")
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            BIDLog.d(tag, "Fullscreen $adName adapter error: IllegalAccessException")
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            BIDLog.d(tag, "Fullscreen $adName adapter error: InstantiationException")
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            BIDLog.d(tag, "Fullscreen $adName adapter error: InvocationTargetException")
            null
        }
    }

    /**
     * Needs a public (protocol, String) constructor, with no rewarded flag and no price.
     */
    fun loadInterstitialAdapter(
        fullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?,
        adSize: String?,
        className: String,
        adName: String
    ): BIDFullscreenAdapterDelegateProtocol? {
        return try {
            val adapterClass = Class.forName(className)
            val constructor = adapterClass.getConstructor(
                BIDFullscreenAdapterProtocol::class.java,
                String::class.java
            )
            constructor.newInstance(fullscreenAdapterProtocol, adSize) as BIDFullscreenAdapterDelegateProtocol
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            BIDLog.d(tag, "Interstitial $adName adapter not found")
            null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            BIDLog.d(tag, "Interstitial $adName adapter not found")
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            BIDLog.d(tag, "Interstitial $adName adapter error: IllegalAccessException")
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            BIDLog.d(tag, "Interstitial $adName adapter error: InstantiationException")
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            BIDLog.d(tag, "Interstitial $adName adapter error: InvocationTargetException")
            null
        }
    }

    /**
     * Looks up the same three-parameter shape as loadFullscreenAdapter without a price, but always
     * passes true. It therefore builds exactly what loadFullscreenAdapter(..., isRewarded = true,
     * adPrice = null) would.
     */
    fun loadRewardedAdapter(
        fullscreenAdapterProtocol: BIDFullscreenAdapterProtocol?,
        adSize: String?,
        className: String,
        adName: String
    ): BIDFullscreenAdapterDelegateProtocol? {
        return try {
            val adapterClass = Class.forName(className)
            val constructor = adapterClass.getConstructor(
                BIDFullscreenAdapterProtocol::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType
            )
            constructor.newInstance(fullscreenAdapterProtocol, adSize, true) as BIDFullscreenAdapterDelegateProtocol
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            BIDLog.d(tag, "Rewarded $adName adapter not found")
            null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            BIDLog.d(tag, "Rewarded $adName adapter not found")
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            BIDLog.d(tag, "Rewarded $adName adapter error: IllegalAccessException")
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            BIDLog.d(tag, "Rewarded $adName adapter error: InstantiationException")
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            BIDLog.d(tag, "Rewarded $adName adapter error: InvocationTargetException")
            null
        }
    }

    /**
     * Uses (protocol, String, AdFormat) when adPrice is null, and (protocol, String, AdFormat,
     * double) otherwise. AdFormat is a class type, so a null adFormat is handed to the constructor
     * rather than breaking the lookup.
     */
    fun loadBannerAdapter(
        adapterProtocol: BIDBannerAdapterProtocol?,
        bannerSize: String?,
        adFormat: AdFormat?,
        adPrice: Double?,
        className: String,
        adName: String
    ): BIDBannerAdapterDelegateProtocol? {
        return try {
            val adapterClass = Class.forName(className)
            val adapter = if (adPrice == null) {
                val constructor = adapterClass.getConstructor(
                    BIDBannerAdapterProtocol::class.java,
                    String::class.java,
                    AdFormat::class.java
                )
                constructor.newInstance(adapterProtocol, bannerSize, adFormat)
            } else {
                val constructor = adapterClass.getConstructor(
                    BIDBannerAdapterProtocol::class.java,
                    String::class.java,
                    AdFormat::class.java,
                    Double::class.javaPrimitiveType
                )
                constructor.newInstance(adapterProtocol, bannerSize, adFormat, adPrice)
            }
            adapter as BIDBannerAdapterDelegateProtocol
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            BIDLog.d(tag, "Banner $adName adapter not found")
            null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            BIDLog.d(tag, "Banner $adName adapter not found")
            null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            BIDLog.d(tag, "Banner $adName adapter error: IllegalAccessException")
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            BIDLog.d(tag, "Banner $adName adapter error: InstantiationException")
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            BIDLog.d(tag, "Banner $adName adapter error: InvocationTargetException")
            null
        }
    }

    /**
     * The base create methods return null, meaning this factory has no adapter of that kind;
     * subclasses override only the kinds they build.
     */
    open fun createNetworkAdapter(
        protocol: BIDNetworkAdapterProtocol?,
        appId: String?,
        appKey: String?,
        appSignature: String?
    ): BIDNetworkAdapterDelegateProtocol? {
        return null
    }

    open fun createInterstitialAdapter(
        protocol: BIDFullscreenAdapterProtocol? = null,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return null
    }

    open fun createRewardedAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return null
    }

    /**
     * Routes by isRewarded to createRewardedAdapter or createInterstitialAdapter and drops cpm. A
     * subclass that overrides those two gets both kinds here, and one that overrides this method
     * instead bypasses them.
     */
    open fun createFullscreenAdapter(
        protocol: BIDFullscreenAdapterProtocol?,
        sid: String?,
        isRewarded: Boolean,
        cpm: Double?
    ): BIDFullscreenAdapterDelegateProtocol? {
        return if (isRewarded) {
            createRewardedAdapter(protocol, sid)
        } else {
            createInterstitialAdapter(protocol, sid)
        }
    }

    open fun createBannerAdapter(
        protocol: BIDBannerAdapterProtocol?,
        sid: String?,
        format: AdFormat,
        cpm: Double?
    ): BIDBannerAdapterDelegateProtocol? {
        return null
    }

    companion object {
        // Picks the adapter factory for a network type; null for unsupported types
        fun forType(networkType: Int): NetworkSdkFactory? {
            // Every call builds a new factory. Codes 5 and 17, and any value outside 1 to 19, fall
            // to else and return null.
            return when (networkType) {
                1 -> {
                    ApplovinNetwork()
                }
                2 -> {
                    ApplovinMaxNetwork()
                }
                3 -> {
                    UnityFactory()
                }
                4 -> {
                    LiftOffAdapterFactory()
                }
                6 -> {
                    ChartboostAdapterProvider()
                }
                7 -> {
                    AdmobNetwork()
                }
                8 -> {
                    StartIoFactory()
                }
                9 -> {
                    DigitalTurbineAdapterProvider()
                }
                10 -> {
                    FacebookAdapterProvider()
                }
                11 -> {
                    MyTargetAdapterFactory()
                }
                12 -> {
                    YandexFactory()
                }
                13 -> {
                    BigoAdsFactory()
                }
                14 -> {
                    IronSourceFactory()
                }
                15 -> {
                    MintegralFactory()
                }
                16 -> {
                    InMobiFactory()
                }
                18 -> {
                    SmaatoFactory()
                }
                19 -> {
                    PangleFactory()
                }
                else -> null
            }
        }
    }
}
