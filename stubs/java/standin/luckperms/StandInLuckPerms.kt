// Stand-in for LuckPerms' server side. The API (net.luckperms:api) is the real one; this answers the
// calls the mod makes (user manager, user data, inheritance node builder), keeping each user's
// inheritance groups in memory. Every user starts in LuckPerms' "default" group.
package standin.luckperms

import net.luckperms.api.LuckPerms
import net.luckperms.api.LuckPermsProvider
import net.luckperms.api.model.data.DataMutateResult
import net.luckperms.api.model.data.NodeMap
import net.luckperms.api.model.user.User
import net.luckperms.api.model.user.UserManager
import net.luckperms.api.node.Node
import net.luckperms.api.node.NodeBuilderRegistry
import net.luckperms.api.node.types.InheritanceNode
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import java.util.function.Predicate

object StandInLuckPerms {
    private val nodes = mutableMapOf<UUID, MutableList<Node>>()

    /** The user's inheritance groups, in the order they were added. */
    fun groups(uuid: UUID): List<String> = nodesOf(uuid).filterIsInstance<InheritanceNode>().map { it.groupName }

    fun register() {
        val api = proxy<LuckPerms> { method, _ ->
            when (method.name) {
                "getUserManager" -> userManager
                "getNodeBuilderRegistry" -> nodeBuilders
                else -> unsupported(method)
            }
        }
        val register = LuckPermsProvider::class.java.getDeclaredMethod("register", LuckPerms::class.java)
        register.isAccessible = true
        register.invoke(null, api)
    }

    private fun nodesOf(uuid: UUID) = nodes.getOrPut(uuid) { mutableListOf(inheritance("default")) }

    /**
     * saveUser stores nothing, whereas LuckPerms writes the user to its storage.
     */
    private val userManager: UserManager = proxy { method, args ->
        when (method.name) {
            "loadUser" -> CompletableFuture.completedFuture(user(args[0] as UUID))
            "saveUser" -> CompletableFuture.completedFuture<Void>(null)
            // Done at once rather than on LuckPerms' async pool, so the host's next line sees it.
            "modifyUser" -> {
                @Suppress("UNCHECKED_CAST")
                (args[1] as Consumer<User>).accept(user(args[0] as UUID))
                CompletableFuture.completedFuture<Void>(null)
            }
            else -> unsupported(method)
        }
    }

    private fun user(uuid: UUID): User {
        val data = proxy<NodeMap> { method, args ->
            when (method.name) {
                "toCollection" -> nodesOf(uuid).toList()
                "add" -> {
                    val node = args[0] as Node
                    if (nodesOf(uuid).contains(node)) DataMutateResult.FAIL_ALREADY_HAS
                    else DataMutateResult.SUCCESS.also { nodesOf(uuid).add(node) }
                }
                "clear" -> {
                    @Suppress("UNCHECKED_CAST")
                    val predicate = args.singleOrNull() as Predicate<Node>?
                    nodesOf(uuid).removeIf { predicate == null || predicate.test(it) }
                    null
                }
                else -> unsupported(method)
            }
        }
        return proxy { method, _ ->
            when (method.name) {
                "getUniqueId" -> uuid
                "data" -> data
                else -> unsupported(method)
            }
        }
    }

    private val nodeBuilders: NodeBuilderRegistry = proxy { method, _ ->
        when (method.name) {
            "forInheritance" -> inheritanceBuilder()
            else -> unsupported(method)
        }
    }

    private fun inheritanceBuilder(): InheritanceNode.Builder {
        var group = ""
        lateinit var builder: InheritanceNode.Builder
        builder = proxy { method, args ->
            when (method.name) {
                "group" -> builder.also { group = args[0] as String }
                "build" -> inheritance(group)
                else -> unsupported(method)
            }
        }
        return builder
    }

    /**
     * Equality here looks only at the group name, whereas LuckPerms nodes also compare value,
     * expiry and contexts.
     */
    private fun inheritance(group: String): InheritanceNode = proxy { method, args ->
        when (method.name) {
            "getGroupName" -> group
            "getKey" -> "group.$group"
            "getValue" -> true
            "equals" -> args[0] is InheritanceNode && (args[0] as InheritanceNode).groupName == group
            "hashCode" -> group.hashCode()
            "toString" -> "group.$group"
            else -> unsupported(method)
        }
    }

    private fun unsupported(method: Method): Nothing =
        throw UnsupportedOperationException("The LuckPerms stand-in does not answer ${method.name}")

    private inline fun <reified T> proxy(crossinline handler: (Method, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java), InvocationHandler { self, method, args ->
            val arguments = args ?: emptyArray()
            when {
                method.isDefault && method.name != "modifyUser" -> InvocationHandler.invokeDefault(self, method, *arguments)
                method.name == "hashCode" && T::class.java != InheritanceNode::class.java -> System.identityHashCode(self)
                method.name == "equals" && T::class.java != InheritanceNode::class.java -> self === arguments[0]
                method.name == "toString" && T::class.java != InheritanceNode::class.java -> T::class.java.simpleName
                else -> handler(method, arguments)
            }
        }) as T
}
