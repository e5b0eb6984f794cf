// Stand-in for Paper's PluginManager (not Paper's code): loads a plug-in from its plugin.yml and delivers events.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(EventPriority priority, Listener listener, Method method, JavaPlugin plugin) {}

    private final List<Handler> handlers = new ArrayList<>();
    public final List<JavaPlugin> plugins = new ArrayList<>();

    /** Reads plugin.yml from the plug-in's class loader, as Paper does from its jar, then enables the plug-in. */
    public JavaPlugin load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(name, new File(pluginsFolder, name),
                ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet());
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * Listeners are accepted from a disabled plug-in too, where Paper throws
     * IllegalPluginAccessException.
     */
    public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(new Handler(handler.priority(), listener, method, plugin));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        synchronized (this) {
            handlers.removeIf(handler -> handler.plugin() == plugin);
        }
    }

    public <T extends Event> T callEvent(T event) {
        List<Handler> current;
        synchronized (this) {
            current = List.copyOf(handlers);
        }
        // Handlers run whether or not the event was cancelled and on any thread; Paper skips
        // cancelled events for ignoreCancelled handlers and rejects synchronous events fired off
        // the main thread.
        for (Handler handler : current) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException ex) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName(), ex instanceof InvocationTargetException target ? target.getCause() : ex);
            }
        }
        return event;
    }
}
