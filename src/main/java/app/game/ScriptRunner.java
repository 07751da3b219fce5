/*
 * A line-based script host. Lines are appended to a TextLines buffer, which ScriptVm reads as its
 * token source. runScript resets the VM and runs every line, and invoke calls a named script
 * function. All external hooks reject every name, and callExternal is the only one a subclass can
 * override.
 */
package app.game;

import java.util.Vector;

public class ScriptRunner extends BaseCanvas {
  private ScriptVm vm;
  private TextLines lines;

  public ScriptRunner() {
    this.vm = new ScriptVm(this);
    this.lines = new TextLines();
    this.vm.tokenSource = this.lines;
  }

  public final void addLine(String line) {
    this.lines.addText(line);
  }

  public final Object runScript() throws ScriptException {
    try {
      this.vm.reset();
      // Runs line indices 0 to size-1. A ScriptEnd thrown from the script stops the run early, and
      // vm.result is returned instead.
      return this.vm.runRange(0, this.lines.size() - 1);
    } catch (ScriptVm.ScriptEnd e) {
      return this.vm.result;
    }
  }

  public final Object external(String varName, Object index) throws ScriptException {
    throw new ScriptException("Unrecognized External: " + varName);
  }

  public final void externalSet(String varName, Object index, Object value) throws ScriptException {
    throw new ScriptException("Unrecognized External: " + varName);
  }

  public Object callExternal(String funcName, Vector args) throws ScriptException {
    throw new ScriptException("Unrecognized External: " + funcName);
  }

  public final Object invoke(String funcName, Vector args) throws ScriptException {
    return this.vm.callFunction(funcName, args);
  }
}
