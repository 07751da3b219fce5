/*
 * Interprets a line-based script in tokenSource. runRange executes a span of lines through block
 * and statement, which dispatch on the first token of each line and leave tokenSource.selected on
 * the next line to run. If and while work by moving that cursor, and skip scans forward to the
 * matching block keyword. A func line only records its line span in funcs; callFunction later runs
 * that span with a fresh locals table. Each expression is parsed into a Slot tree by expr and
 * folded by value. Names found in neither locals nor globals, and unknown functions, go to the
 * host.
 */
package app.game;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 脚本解释器：逐行解释 TextLines 中的脚本，每行一条语句。
 * 类型只有 Integer 和 String；表达式树的节点是 Slot
 * (type TYPE_OPERATOR=运算符, TYPE_VALUE=值; child=左, next=右, prev=父)。
 */
public final class ScriptVm {

    // return 的信号
    static class ScriptReturn extends ScriptException {
    }

    // exit 的信号，会一直传到 runScript/invoke 的调用者
    static class ScriptEnd extends ScriptReturn {
    }

    public TextLines tokenSource;
    /**
     * Holds the value of the last return or exit; callFunction clears it, so a body with no return
     * yields null.
     */
    public Object result;

    private ScriptRunner host;
    private ScriptLexer lex = new ScriptLexer();
    private Hashtable globals = new Hashtable();
    private Hashtable locals;                      // 函数内的局部变量，顶层为 null
    private Hashtable funcs = new Hashtable();     // 函数名 -> int[]{func 行, endfunc 行}
    /**
     * Inclusive upper bound for block and skip, swapped by each runRange call.
     */
    private int last;                              // 当前范围的最后一行

    public ScriptVm(ScriptRunner host) {
        this.host = host;
    }

    // 清空变量，函数表保留
    public void reset() {
        globals.clear();
        locals = null;
        result = null;
    }

    // 执行 from..to 行（to < from 时什么也不执行）
    public Object runRange(int from, int to) throws ScriptException {
        // Returns null and leaves the cursor alone when from is past the end; when to < from,
        // block's loop test fails at once and it returns 9200.
        if (tokenSource.size() <= from) {
            return null;
        }
        ScriptLexer savedLex = lex;
        int savedLast = last;
        int savedLine = tokenSource.selected;
        // A fresh lexer plus the saved cursor and bound let a nested run, such as a script
        // function called inside an expression, hand back the caller's line, lexer position and
        // range in finally.
        lex = new ScriptLexer();
        last = to;
        tokenSource.setSelected(from);
        try {
            int t = block();
            // Any other value means an endif, else, elseif, endwhile or endfunc appeared with no
            // enclosing statement to take it.
            if (t != 9200) {
                throw error("Not a keyword");
            }
        } catch (ScriptReturn r) {
            // A plain return ends only this range; exit keeps unwinding through every nested
            // runRange to the outside caller.
            if (r instanceof ScriptEnd) {
                throw r;
            }
        } finally {
            lex = savedLex;
            last = savedLast;
            tokenSource.selected = savedLine;
        }
        return result;
    }

    // 调用脚本函数，脚本里没有就交给宿主的内建命令
    public Object callFunction(String name, Vector args) throws ScriptException {
        int[] f = (int[]) funcs.get(name);
        if (f == null) {
            try {
                // The host's ScriptExceptions pass through as they are; any other exception is
                // wrapped with its toString text.
                return host.callExternal(name, args);
            } catch (ScriptException e) {
                throw e;
            } catch (Exception e) {
                throw new ScriptException(e.toString());
            }
        }
        // func NAME ( [int|string WORD {, int|string WORD}] )
        ScriptLexer lx = new ScriptLexer(tokenSource.getLine(f[0]));
        // Steps over the func keyword and the function name to reach the parameter list.
        lx.nextToken();
        lx.nextToken();
        int t = lx.nextToken();
        int n = 0;
        int given = args == null ? 0 : args.size();
        Hashtable scope = new Hashtable();
        if (t == 40) {
            t = lx.nextToken();
            while (t == 10300 || t == 10400) {
                if (lx.nextToken() != 9000) {
                    throw new ScriptException("Expected identifier in func " + name);
                }
                if (n < given) {
                    // Arguments bind to parameter names by position, and each is stored as given;
                    // the int/string keyword before a name is only read.
                    scope.put(lx.tokenValue, args.elementAt(n));
                }
                n++;
                t = lx.nextToken();
                if (t == 44) {
                    t = lx.nextToken();
                }
            }
        }
        if (t != 41) {
            throw new ScriptException("Expected ')' in func " + name);
        }
        // Checked after the whole list is read: func f(int a, string b) called with one argument
        // gives "Expected 2 parameters, Found 1".
        if (n != given) {
            throw new ScriptException("Expected " + n + " parameters, Found " + given);
        }
        Hashtable savedLocals = locals;
        locals = scope;
        result = null;
        try {
            // The body is the lines strictly between func and endfunc; the caller's locals come
            // back in finally even when the body throws.
            return runRange(f[0] + 1, f[1] - 1);
        } finally {
            locals = savedLocals;
        }
    }

    // 执行语句直到遇到块关键字 endif/else/elseif/endwhile/endfunc（返回它）或范围结束（返回 9200）
    private int block() throws ScriptException {
        while (tokenSource.selected <= last) {
            int t = begin();
            // These block-ending keywords are returned without being run, so the enclosing if,
            // while or func handler can act on them.
            if (t == 9800 || t == 9850 || t == 9855 || t == 10200 || t == 10000) {
                return t;
            }
            statement(t);
        }
        return 9200;
    }

    // 开始解析当前行，返回第一个记号
    private int begin() {
        // Points the lexer at the line under the cursor; later nextToken calls read from that
        // line.
        lex.setSource(tokenSource.getSelectedLine());
        return lex.nextToken();
    }

    private void next() {
        tokenSource.selected++;
    }

    // 向后跳到本层的块关键字；toEnd 时不停在 else/elseif
    private int skip(boolean toEnd, String expected) throws ScriptException {
        // One depth counter covers nested whiles and multi-line ifs together. Skipping from a
        // false 'if' past an inner while raises depth to 1; the inner endwhile brings it back to
        // 0, and the outer endif then returns.
        int depth = 0;
        while (true) {
            next();
            if (tokenSource.selected > last) {
                throw error("Expected " + expected);
            }
            int t = begin();
            // oneLineIf reads the rest of the line, so a single-line if, which has no endif, is
            // not counted as nesting.
            if (t == 10100 || (t == 9700 && !oneLineIf())) {
                depth++;
            } else if (t == 9800 || t == 10200) {
                if (depth == 0) {
                    return t;
                }
                depth--;
            } else if ((t == 9850 || t == 9855) && depth == 0 && !toEnd) {
                return t;
            }
        }
    }

    // 当前行的 if 是否是单行形式 (if expr then stmt)
    private boolean oneLineIf() {
        // Reads to end of line (9300) looking for then (9875); the if is one-line only when more
        // tokens follow then.
        for (int t = lex.nextToken(); t != 9300; t = lex.nextToken()) {
            if (t == 9875) {
                return lex.nextToken() != 9300;
            }
        }
        return false;
    }

    // 执行一条语句，第一个记号已读；结束时当前行指向下一条要执行的行
    private void statement(int t) throws ScriptException {
        // The cases that return (if, while, func) place the cursor themselves; every other case
        // falls through to next().
        switch (t) {
            case 9300:
                break;
            case 10300:
            case 10400:
                declare(t == 10300 ? new Integer(0) : "");
                break;
            case 9000: {
                String name = (String) lex.tokenValue;
                expect(11900, "Expected '='");
                Object v = expr();
                endOfLine();
                // Locals are used only when the name already exists there; a name in neither table
                // is not created but sent to host.externalSet with a null index.
                Hashtable scope = locals != null && locals.containsKey(name) ? locals : globals;
                if (scope.containsKey(name)) {
                    assign(scope, name, v);
                } else {
                    host.externalSet(name, null, v);
                }
                break;
            }
            case 9650: {
                String name = (String) lex.tokenValue;
                Object index = index();
                expect(11900, "Expected '='");
                Object v = expr();
                endOfLine();
                host.externalSet(name, index, v);
                break;
            }
            case 9600:
                call((String) lex.tokenValue);
                endOfLine();
                break;
            case 9700:
                ifStatement();
                return;
            case 10100:
                whileStatement();
                return;
            case 9900:
                funcStatement();
                return;
            case 10450:
            case 10455:
                result = expr();
                endOfLine();
                // Both forms store the expression in result first; exit throws ScriptEnd, which
                // runRange rethrows rather than absorbs.
                throw t == 10450 ? new ScriptReturn() : new ScriptEnd();
            default:
                // Tokens in this range are keywords standing where no statement can start.
                if (t >= 9700 && t <= 10455) {
                    throw error("Not a keyword");
                }
                throw error("Expected identifier");
        }
        next();
    }

    // int a [= expr] {, b [= expr]}
    private void declare(Object init) throws ScriptException {
        Hashtable scope = locals != null ? locals : globals;
        int t;
        do {
            if (lex.nextToken() != 9000) {
                throw error("Expected identifier");
            }
            String name = (String) lex.tokenValue;
            // The marker lets a line redeclare its own name. For example, int i inside a while
            // body runs again on the next pass, finds its own marker and goes on, while a second
            // int i on another line in the same scope fails.
            String at = name + " " + tokenSource.selected; // 名字不含空格：记下声明它的行
            if (scope.containsKey(name) && !scope.containsKey(at)) {
                throw error("Already defined in this scope");
            }
            // Each declaration first resets the variable to 0 or "", even when an initializer
            // follows.
            scope.put(name, init);
            scope.put(at, at);
            t = lex.nextToken();
            if (t == 11900) {
                // The initializer goes through assign, so int a = "x" fails because the stored 0
                // is not a String.
                assign(scope, name, expr());
                t = lex.nextToken();
            }
        } while (t == 44);
        if (t != 9300) {
            throw error("Expected ','");
        }
    }

    // 赋值：类型必须与变量当前的值一致
    private void assign(Hashtable scope, String name, Object v) throws ScriptException {
        Object old = scope.get(name);
        // Only String versus non-String is compared, so any non-String value is accepted for an
        // Integer variable; a null value, such as a null call result, is always rejected.
        if (v == null || (old instanceof String) != (v instanceof String)) {
            throw error("Incompatible types");
        }
        scope.put(name, v);
    }

    private void ifStatement() throws ScriptException {
        boolean c = condition();
        int t = lex.nextToken();
        if (t == 9875) {
            t = lex.nextToken();
            if (t != 9300) {
                // 单行形式
                if (c) {
                    statement(t);
                } else {
                    next();
                }
                return;
            }
        }
        if (t != 9300) {
            throw error("Expected then");
        }
        // Each round either runs the branch whose condition holds and then jumps to endif, or
        // skips to the next else, elseif or endif; reaching else sets c so the next round runs its
        // block.
        while (true) {
            if (c) {
                next();
                t = block();
                if (t == 9850 || t == 9855) {
                    // After a branch has run, skip is called with toEnd so it passes any remaining
                    // else/elseif and stops only at endif.
                    t = skip(true, "endif");
                } else if (t != 9800) {
                    throw error("Expected endif");
                }
                break;
            }
            t = skip(false, "endif");
            if (t == 9855) {
                c = condition();
                t = lex.nextToken();
                if (t == 9875) {
                    t = lex.nextToken();
                }
                if (t != 9300) {
                    throw error("Expected then");
                }
            } else if (t == 9850) {
                c = true;
            } else {
                break;
            }
        }
        // Every path reaches here with the cursor on endif; this steps past it.
        next();
    }

    private void whileStatement() throws ScriptException {
        // After each pass the cursor returns to this line, and begin() re-reads the while keyword
        // so condition() parses the expression again.
        int line = tokenSource.selected;
        while (true) {
            boolean c = condition();
            endOfLine();
            if (!c) {
                break;
            }
            next();
            if (block() != 10200) {
                throw error("Expected endwhile");
            }
            tokenSource.selected = line;
            begin();
        }
        // On a false condition the cursor is still on the while line, so skip finds the matching
        // endwhile from there.
        skip(true, "endwhile");
        next();
    }

    // 登记函数，跳到 endfunc 之后
    private void funcStatement() throws ScriptException {
        if (lex.nextToken() != 9600) {
            throw error("Expected function name");
        }
        String name = (String) lex.tokenValue;
        int start = tokenSource.selected;
        // Stops at the first endfunc without counting nesting, and the body is not run here.
        // Redefining a name replaces its entry, and reset() leaves funcs intact.
        do {
            next();
            if (tokenSource.selected > last) {
                throw error("Expected endfunc");
            }
        } while (begin() != 10000);
        funcs.put(name, new int[] {start, tokenSource.selected});
        next();
    }

    private boolean condition() throws ScriptException {
        return toInt(expr()) != 0;
    }

    private Object call(String name) throws ScriptException {
        expect(40, "Expected '('");
        Vector args = new Vector();
        int t = lex.nextToken();
        if (t != 41) {
            // Returns the token to the lexer so the first argument expression can read it.
            lex.pushBack();
            do {
                args.addElement(expr());
                t = lex.nextToken();
            } while (t == 44);
            if (t != 41) {
                throw error("Expected ')'");
            }
        }
        return callFunction(name, args);
    }

    private Object index() throws ScriptException {
        expect(91, "Expected '['");
        Object v = expr();
        expect(93, "Expected ']'");
        return v;
    }

    // 运算符优先级，0 表示不是二元运算符
    private static int priority(int t) {
        switch (t) {
            case 11000:
                return 1;
            case 10900:
                return 2;
            case 11100:
            case 11200:
            case 11300:
            case 11500:
            case 11600:
            case 11700:
                return 5;
            case 10500:
            case 10600:
                return 10;
            case 10700:
            case 10800:
            case 10850:
                return 20;
        }
        return 0;
    }

    // 解析并计算一个表达式。建树时新运算符只和上一个运算符比较，最多向上一层；
    // 出现过的负号对本表达式之后的每个操作数都有效。
    private Object expr() throws ScriptException {
        // root is the top of the tree; op is the latest operator node, whose next slot takes the
        // following operand.
        Slot root = null;
        Slot op = null;
        boolean minus = false;
        while (true) {
            int t = lex.nextToken();
            boolean not = false;
            // Minus sets a flag that stays on for the rest of this call, and each not flips, so
            // !!x gives 0 or 1. Worked case: -1 + 2 negates both operands and gives -3.
            while (t == 10600 || t == 11800) {
                if (t == 10600) {
                    minus = true;
                } else {
                    not = !not;
                }
                t = lex.nextToken();
            }
            // Operands are computed during parsing, so function calls on both sides of and/or
            // always run, from left to right.
            Object v = operand(t);
            if (not) {
                v = new Integer(toInt(v) == 0 ? 1 : 0);
            }
            if (minus) {
                v = new Integer(-toInt(v));
            }
            Slot leaf = new Slot();
            leaf.type = Slot.TYPE_VALUE;
            leaf.value = v;
            if (op == null) {
                root = leaf;
            } else {
                op.next = leaf;
                leaf.prev = op;
            }
            t = lex.nextToken();
            int p = priority(t);
            if (p == 0) {
                // The token that ended the expression, such as ')', ',' or end of line, goes back
                // to the lexer for the caller.
                lex.pushBack();
                return value(root);
            }
            Slot n = new Slot();
            n.type = Slot.TYPE_OPERATOR;
            n.value = new Integer(t);
            // A tighter operator takes the previous operator's right operand as its left child.
            // For 1+2*3, '*' takes 2 from '+', giving +(1, *(2,3)) = 7.
            if (op != null && p > priority(((Integer) op.value).intValue())) {
                n.child = op.next;
                op.next = n;
                n.prev = op;
            } else if (op != null && op.prev != null) {
                n.child = op;
                op.prev.next = n;
                n.prev = op.prev;
            } else {
                // With no parent the new operator becomes the root: 2*3+4 gives +(*(2,3), 4) = 10.
                n.child = root;
                root = n;
            }
            n.child.prev = n;
            op = n;
        }
    }

    private Object operand(int t) throws ScriptException {
        switch (t) {
            case 9100:
            case 9500:
                return lex.tokenValue;
            case 9000: {
                String name = (String) lex.tokenValue;
                Object v = locals != null ? locals.get(name) : null;
                if (v == null) {
                    v = globals.get(name);
                }
                // A name in neither table is asked of the host.
                return v != null ? v : host.external(name, null);
            }
            case 9600:
                return call((String) lex.tokenValue);
            case 9650: {
                String name = (String) lex.tokenValue;
                return host.external(name, index());
            }
            case 40: {
                Object v = expr();
                expect(41, "Expected ')'");
                return v;
            }
        }
        throw error("Expected expression");
    }

    // 计算表达式树
    private Object value(Slot s) throws ScriptException {
        if (s.type == Slot.TYPE_VALUE) {
            return s.value;
        }
        Object a = value(s.child);
        Object b = value(s.next);
        int op = ((Integer) s.value).intValue();
        // Plus with a String on either side concatenates, so "hp" + 5 gives "hp5"; every other
        // arithmetic operator needs Integers.
        if (op == 10500 && (a instanceof String || b instanceof String)) {
            return new StringBuffer().append(a).append(b).toString();
        }
        // Comparisons need two Integers or two Strings; the result is reduced to a sign, then
        // turned into 1 or 0.
        if (priority(op) == 5) {
            int c;
            if (a instanceof Integer && b instanceof Integer) {
                int x = toInt(a);
                int y = toInt(b);
                c = x < y ? -1 : (x > y ? 1 : 0);
            } else if (a instanceof String && b instanceof String) {
                c = ((String) a).compareTo((String) b);
            } else {
                throw error("Type Mismatch");
            }
            boolean r = op == 11100 ? c == 0 : op == 11200 ? c != 0 : op == 11300 ? c > 0
                    : op == 11500 ? c < 0 : op == 11600 ? c >= 0 : c <= 0;
            return new Integer(r ? 1 : 0);
        }
        int x = toInt(a);
        int y = toInt(b);
        // Division and remainder follow Java int rules: 7 / 2 gives 3 and -7 % 2 gives -1.
        if ((op == 10800 || op == 10850) && y == 0) {
            throw error("Divide by zero");
        }
        switch (op) {
            case 10500:
                return new Integer(x + y);
            case 10600:
                return new Integer(x - y);
            case 10700:
                return new Integer(x * y);
            case 10800:
                return new Integer(x / y);
            case 10850:
                return new Integer(x % y);
            case 10900:
                // Both sides have already been evaluated; and/or only combine their truth into 1
                // or 0.
                return new Integer(x != 0 && y != 0 ? 1 : 0);
            default:
                return new Integer(x != 0 || y != 0 ? 1 : 0);
        }
    }

    private int toInt(Object v) throws ScriptException {
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        }
        throw error("Type Mismatch");
    }

    private void expect(int token, String msg) throws ScriptException {
        if (lex.nextToken() != token) {
            throw error(msg);
        }
    }

    private void endOfLine() throws ScriptException {
        expect(9300, "Expected end of line");
    }

    private ScriptException error(String msg) {
        // The message carries the cursor's line index and the trimmed text of that line.
        return new ScriptException(msg + " (line " + tokenSource.selected + ": "
                + tokenSource.getLine(tokenSource.selected).trim() + ")");
    }
}
