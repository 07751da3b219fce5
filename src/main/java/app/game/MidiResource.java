/*
 * Pairs a byte array with a MIME type, preset to audio/midi, as a ScriptRef; data stays null until
 * assigned.
 */
package app.game;

public final class MidiResource extends ScriptRef {
	public MidiResource() {
		this.mimeType = "audio/midi";
	}

	public byte[] data;
	public String mimeType;
}
