package app.game;

import java.util.Vector;

public class ScriptRunner extends BaseCanvas {
  private ScriptVm vm;
  private TextLines tokens;

  public ScriptRunner() {
    this.vm = new ScriptVm(this);
    this.tokens = new TextLines();
    this.vm.tokenSource = this.tokens;
  }

  public final void addToken(String token) {
    this.tokens.addText(token);
  }

  public final Object runScript() throws ScriptException {
    try {
      this.vm.execute();
      return this.vm.runRange(0, this.tokens.size() - 1);
    } catch (ScriptVm.ScriptEnd e) {
      return this.vm.result;
    }
  }

  public final Object external(String funcName, Object args) throws ScriptException {
    throw new ScriptException("Unrecognized External: " + funcName);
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
