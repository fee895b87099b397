// Stand-in for Cloth Config's AutoConfig: the registered configs, one instance per class.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    /**
     * Takes no serializer, unlike Cloth Config: nothing is read from disk, only field defaults.
     */
    public static <T> ConfigHolder<T> register(Class<T> configClass) {
        try {
            T config = configClass.getDeclaredConstructor().newInstance();
            ConfigHolder<T> holder = () -> config;
            HOLDERS.put(configClass, holder);
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        if (!HOLDERS.containsKey(configClass)) throw new RuntimeException("Config '" + configClass + "' has not been registered");
        return (ConfigHolder<T>) HOLDERS.get(configClass);
    }
}
