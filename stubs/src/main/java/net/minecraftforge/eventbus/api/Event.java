package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's base event class. */
public class Event {
}
