package io.renreria.sdk.cache
