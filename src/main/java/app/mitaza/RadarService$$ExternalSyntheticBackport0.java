package app.mitaza;

/**
 * Declares no fields or methods, so it carries no state.
 */
public final class RadarService$$ExternalSyntheticBackport0 {
}
