// Creates the engine's display and audio for this phone.
public final class Platform {
    /**
     * Each call makes a new GameScreen as the engine's GameEvents.
     */
    public static GameEvents createDisplay() {
        return new GameScreen();
    }

    public static AudioManager createAudio() {
        return new AudioManager();
    }
}
