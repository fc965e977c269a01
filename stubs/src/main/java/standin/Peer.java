package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * Stand-in for the proxy program's players, backend servers and console: one object answering
 * the API interfaces it is made for and keeping what it gets (messages, a kick, a server switch,
 * plugin data). Any other method answers its type's empty value.
 */
public class Peer implements InvocationHandler {

    public final String name;
    public final UUID uniqueId;
    public int ping;
    /** null holds every permission, as the console does. */
    private final Set<String> permissions;
    public final List<BaseComponent> messages = new CopyOnWriteArrayList<>();
    public final List<Map.Entry<String, byte[]>> data = new CopyOnWriteArrayList<>();
    public volatile String kickReason;
    /** The backend server a player is connected to. */
    public volatile Object server;
    private final Object self;

    Peer(String name, UUID uniqueId, Set<String> permissions, Class<?>... interfaces) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.permissions = permissions;
        this.self = Proxy.newProxyInstance(Peer.class.getClassLoader(), interfaces, this);
    }

    public <T> T as(Class<T> type) {
        return type.cast(self);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName": case "toString":
                return name;
            case "getUniqueId":
                return uniqueId;
            case "getPing":
                return ping;
            case "hasPermission":
                return permissions == null || permissions.contains(args[0]);
            case "sendMessage": case "sendMessages":
                receive(args[args.length - 1]);
                return null;
            case "disconnect":
                // Nothing is closed, unlike on the proxy; the reason is kept and isConnected
                // answers false from then on.
                kickReason = text(args[0]);
                return null;
            case "isConnected":
                return kickReason == null;
            case "connect":
                // The switch takes effect at once and any callback passed along is never called;
                // the proxy connects in the background.
                server = Objects.requireNonNull(args[0], "target");
                return null;
            case "getServer":
                return server;
            case "getInfo":
                return proxy;
            case "sendData":
                data.add(Map.entry((String) args[0], (byte[]) args[1]));
                return method.getReturnType() == boolean.class ? true : null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                Class<?> type = method.getReturnType();
                // Every other method, the proxy's real work included, does nothing and answers
                // false, zero or null.
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }

    private void receive(Object message) {
        if (message instanceof Object[]) {
            for (Object part : (Object[]) message) {
                receive(part);
            }
            return;
        }
        BaseComponent component = message instanceof BaseComponent ? (BaseComponent) message : new TextComponent((String) message);
        messages.add(component);
        System.out.println(name + " <- " + component.toPlainText());
    }

    private static String text(Object reason) {
        return reason instanceof String ? (String) reason : BaseComponent.toPlainText((BaseComponent[]) reason);
    }
}
