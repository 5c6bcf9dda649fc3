package com.syvavik.client

import com.syvavik.network.OpenZaGuiPayload
import net.minecraft.class_2561
import net.minecraft.class_437

class SyvaVikScreen(private var payload: OpenZaGuiPayload? = null) : class_437(class_2561.method_43471("syvavik.ui.title")) {
    fun applyPayload(payload: OpenZaGuiPayload) {
        this.payload = payload
    }
}
