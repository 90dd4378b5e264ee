// Stand-in for NeoForge (net.neoforged), not served: marker of the events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {}
