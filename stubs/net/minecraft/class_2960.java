// Stand-in for Minecraft 1.20.1's Identifier (util.Identifier).
package net.minecraft;

/**
 * Nothing is checked here. Minecraft's Identifier throws on characters that are not allowed in a
 * namespace or path.
 */
public record class_2960(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
