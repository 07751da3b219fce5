/*
 * Carries a ScriptInterpreter as a ScriptRef subtype; payload stays null until assigned.
 */
package app.game;

public final class ComponentHolder extends ScriptRef {
	public ComponentHolder() {
	}

	public ScriptInterpreter payload;
}
