// Stand-in for Minecraft (com.mojang.blaze3d): the kind of projection.
package com.mojang.blaze3d;

public enum ProjectionType { PERSPECTIVE, ORTHOGRAPHIC }
