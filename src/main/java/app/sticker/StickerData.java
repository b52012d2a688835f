package app.sticker;

/** Per-frame hook (sticker effect) handed through EditingManager and RenderEngine to the renderer. */
public interface StickerData {
}
