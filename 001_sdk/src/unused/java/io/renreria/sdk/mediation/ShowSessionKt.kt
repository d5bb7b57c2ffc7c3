package io.renreria.sdk.mediation
