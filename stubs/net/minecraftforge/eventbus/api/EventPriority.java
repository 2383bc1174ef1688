// Stand-in for Forge's EventPriority (not the real Forge). Listeners run in declaration order.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
