package app.image.transition

/** How a loaded image is brought in when it reaches its target; null means it is shown at once. */
interface ImageTransition
