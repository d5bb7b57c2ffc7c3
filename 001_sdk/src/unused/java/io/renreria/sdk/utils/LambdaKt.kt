package io.renreria.sdk.utils
