// Stand-in for the trainer hub's plug-in registrar: holds what the plug-ins register, for the host's
// "card", "interact" and "hubopen" lines.
package com.cobblelemon.hub

import net.minecraft.class_2960
import net.minecraft.class_3222
import java.util.function.BiConsumer
import java.util.function.BiFunction
import java.util.function.Function

class HubRegistrar {
    class Module(val id: String, val name: String, val description: String, val icon: String, val opener: Runnable)

    class InteractOption(
        val id: String,
        val labelKey: String,
        val acceptLabelKey: String,
        val icon: class_2960,
        val color: Int,
        val visible: Function<Any, Boolean>,
        val press: BiConsumer<Any, String>,
    )

    val modules = mutableListOf<Module>()
    val interactOptions = mutableListOf<InteractOption>()
    val cosmeticProviders = mutableMapOf<String, Function<class_3222, List<*>>>()
    val cardStatProviders = mutableMapOf<String, Function<class_3222, List<*>>>()
    val interactionProviders = mutableMapOf<String, BiFunction<class_3222, class_3222, String>>()

    fun registerModule(id: String, name: String, description: String, icon: String, opener: Runnable) {
        modules += Module(id, name, description, icon, opener)
    }

    @Suppress("UNCHECKED_CAST")
    fun registerPlayerInteractOption(
        id: String,
        labelKey: String,
        acceptLabelKey: String,
        icon: class_2960,
        color: Int,
        visible: Function<*, *>,
        press: BiConsumer<*, *>,
    ) {
        interactOptions += InteractOption(id, labelKey, acceptLabelKey, icon, color, visible as Function<Any, Boolean>, press as BiConsumer<Any, String>)
    }

    @Suppress("UNCHECKED_CAST")
    fun registerCosmeticProvider(id: String, provider: Function<*, *>) {
        cosmeticProviders[id] = provider as Function<class_3222, List<*>>
    }

    @Suppress("UNCHECKED_CAST")
    fun registerCardStatProvider(id: String, provider: Function<*, *>) {
        cardStatProviders[id] = provider as Function<class_3222, List<*>>
    }

    @Suppress("UNCHECKED_CAST")
    fun registerPlayerInteractionProvider(id: String, provider: BiFunction<*, *, *>) {
        interactionProviders[id] = provider as BiFunction<class_3222, class_3222, String>
    }
}
