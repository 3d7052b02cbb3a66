// Stand-in for Minecraft's client API, written for this project.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/** Opens nothing: prints "[link] uri" and "[open] path". */
public final class Blaze3D {
    private Blaze3D() {
    }

    public static void openUri(URI uri) {
        Minecraft.getInstance().log("[link] " + uri);
    }

    public static void openPath(Path path) {
        Minecraft.getInstance().log("[open] " + path);
    }
}
