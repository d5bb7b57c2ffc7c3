package io.renreria.sdk.adapters
