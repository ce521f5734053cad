package net.dravafen.papertrell.components.mediagallery;

import net.dravafen.papertrell.components.mediagallery.controls.Controls;

/**
 * The audio controls Player names: the same controls as controls.Controls.
 */
public class AudioControls extends Controls {
}
