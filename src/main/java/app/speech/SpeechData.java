package app.speech;

/** Colour/transition data handed through EditingManager and RenderEngine to the renderer. */
public interface SpeechData {
}
