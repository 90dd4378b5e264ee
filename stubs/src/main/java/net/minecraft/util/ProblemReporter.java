// Stand-in for Minecraft (net.minecraft): where save/load problems are reported; DISCARDING drops them.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = new ProblemReporter() {};
}
