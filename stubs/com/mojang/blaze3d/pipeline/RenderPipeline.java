// Stand-in for Minecraft's client API, written for this project.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing. */
public record RenderPipeline(String name) {}
