// The engine's vibration handle; the game never vibrates.
public class SumeaVibra {
}
