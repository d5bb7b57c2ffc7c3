/*
 * A final class that declares no fields, methods or constructors.
 */
package io.renreria.sdk.mediation;

public final class MediationConstants {
}
