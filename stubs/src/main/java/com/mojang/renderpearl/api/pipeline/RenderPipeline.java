// Stand-in for Minecraft (com.mojang.renderpearl): a named render pipeline (nothing is drawn with it).
package com.mojang.renderpearl.api.pipeline;

public record RenderPipeline(String name) {}
