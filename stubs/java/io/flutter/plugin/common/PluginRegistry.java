// Stand-in for Flutter's embedding (not served by any registry): what plugins register with.
package io.flutter.plugin.common;

/**
 * Empty here; Flutter's declares registrarFor.
 */
public interface PluginRegistry {
}
