/*
 * Runs game scripts by mapping each named script call to an action on the shared GameScreen
 * singleton, its map, camera and battle objects. Most calls act at once, but the wait-style calls
 * block the script thread until a matching reply event arrives. prepareCommand registers with
 * EventBus, the command fields describe the reply expected, and a 30 ms polling loop waits until
 * onMessage, running on another thread, sets replyReceived. finishCommand then unregisters.
 * queueCommand and run process queued calls on a worker thread, and loadScript builds an
 * interpreter from a UTF-8 resource, optionally caching it.
 */
package app.game;

import java.util.Vector;

/**
 * Instances keep one pending command at a time, so blocking calls on the same interpreter must not
 * overlap.
 */
public final class ScriptInterpreter extends ScriptRunner implements Runnable {

    /**
     * Describes the reply currently awaited. version selects the reply kind, and the "old", "src",
     * "id" or "idx" parameter is the key that onMessage compares. After a wait completes the
     * version is reset to -1.
     */
    private ParamStore command = new ParamStore();
    /**
     * Marked volatile because onMessage writes it on the event thread while the script thread
     * polls it in its sleep loops.
     */
    private volatile boolean replyReceived = false;
    /**
     * Set in queueCommand before a worker thread starts and cleared when run drains the queue. It
     * keeps more than one worker from being started while one is still active.
     */
    private boolean running = false;
    /**
     * Stores a flat sequence of pairs: a command name followed by its argument Vector. run always
     * consumes two elements at a time.
     */
    private Vector queue = new Vector();

    /**
     * Kept private so that instances are only built through loadScript, which fills in the script
     * lines.
     */
    private ScriptInterpreter() {
    }

    /**
     * The name is lowercased, so matching ignores case. Getters return a String, counts return an
     * Integer, println returns null, and everything else returns Integer 0.
     */
    public final Object callExternal(String name, Vector parameters) {
        String cmd = name.toLowerCase();

        if (parameters != null) {
            String var = null;

            for (int i = 0; i < parameters.size(); i++) {
                var = UiHelper.vectorItemString(parameters, i);
            }
        }

        if (cmd.equals("println")) {
            // Joins all arguments with no separator, so println("a","b") prints "ab".
            String line = "";
            for (int i = 0; i < parameters.size(); i++) {
                String text = UiHelper.vectorItemString(parameters, i);
                line += text;
            }
            System.out.println(line);
            return null;
        } else if (cmd.equals("wait")) {
            // A negative or unparsable time skips the wait. "wait 500" blocks until a message with
            // version 500 arrives, which onMessage accepts through its final version-only branch.
            int time = UiHelper.parseIntOr(UiHelper.vectorItemString(parameters, 0), -1);
            if (time >= 0) {
                sendCommand(time);
            }
        } else if (cmd.equals("continuegame")) {
            continueGame(parameters);
        } else if (cmd.equals("breakgame")) {
            breakGame(parameters);
        } else if (cmd.equals("showdlg")) {
            showDialog(parameters);
            return new Integer(0);
        } else if (cmd.equals("showmessage")) {
            showMessage(parameters);
            return new Integer(0);
        } else if (cmd.equals("setactorview")) {
            // The wait for the version-64 reply happens only when setActorView located the sprite.
            // When the id is 0 or the sprite is unknown, the call returns immediately.
            if (!setActorView(parameters)) {
                return new Integer(0);
            }
            sendCommand(64);
            return new Integer(0);
        } else if (cmd.equals("setview")) {
            setView(parameters);
            sendCommand(64);
            return new Integer(0);
        } else if (cmd.equals("playcartoon")) {
            playCartoon(parameters);
            // After the effect is queued, the script blocks until a version-8 reply arrives.
            sendCommand(8);
            return new Integer(0);
        } else if (cmd.equals("showeffect")) {
            showEffect(parameters);
            return new Integer(0);
        } else if (cmd.equals("showeffect_waitend")) {
            showEffect(parameters);
            String idx = UiHelper.vectorItemString(parameters, 0);
            // The wait happens only for a valid index. The reply must carry the same "idx" value,
            // so completion of a different effect does not release this script.
            if (UiHelper.parseIntOr(idx, -1) >= 0) {
                sendIndexCommand(idx);
            }
            return new Integer(0);
        } else if (cmd.equals("showactoreffect")) {
            showActorEffect(parameters);
            return new Integer(0);
        } else if (cmd.equals("showactoreffect_waitend")) {
            showActorEffectAlt(parameters);
            String id = UiHelper.vectorItemString(parameters, 0);
            // The sprite lookup is only a guard here. The blocking wait is keyed by the id string
            // and runs only when the sprite exists.
            if (GameScreen.instance.gameMap.findAndActivateSprite(UiHelper.parseIntOr(id, -1), false) != null) {
                sendIdCommand(id);
            }
            return new Integer(0);
        } else if (cmd.equals("showverse")) {
            showVerse(parameters);
            return new Integer(0);
        } else if (cmd.equals("showverse_waitend")) {
            showVerse(parameters);
            // Blocks on a version-32 reply after the verse is shown.
            sendCommand(32);
            return new Integer(0);
        } else if (cmd.equals("playcg")) {
            playCg(parameters);
            return new Integer(0);
        } else if (cmd.equals("playcg_waitend")) {
            playCg(parameters);
            return new Integer(0);
        } else if (cmd.equals("moveto")) {
            moveTo(parameters);
            return new Integer(0);
        } else if (cmd.equals("moveto_waitend")) {
            moveTo(parameters);
            String source = UiHelper.vectorItemString(parameters, 0);
            // Same guard as showactoreffect_waitend. The reply must echo this "src" value, and
            // moveTo sends that same shape itself when it cannot move the actor.
            if (GameScreen.instance.gameMap.findAndActivateSprite(UiHelper.parseIntOr(source, -1), false) != null) {
                sendSourceCommand(source);
            }
            return new Integer(0);
        } else if (cmd.equals("openshop")) {
            return new Integer(0);
        } else if (cmd.equals("playsound")) {
            playSound(parameters);
            return new Integer(0);
        } else if (cmd.equals("starttime")) {
            startTime(parameters);
            return new Integer(0);
        } else if (cmd.equals("worldchange")) {
            worldChange(parameters);
            return new Integer(0);
        } else if (cmd.equals("getactorcount")) {
            return new Integer(getActorCount());
        } else if (cmd.equals("deleteactor")) {
            deleteActor(parameters);
            return new Integer(0);
        } else if (cmd.equals("getvariable")) {
            return new String(getVariable(parameters));
        } else if (cmd.equals("setvariable")) {
            setVariable(parameters);
            return new Integer(0);
        } else if (cmd.equals("setrandomvariable")) {
            setRandomVariable(parameters);
            return new Integer(0);
        } else if (cmd.equals("setattribute")) {
            setAttribute(parameters);
            return new Integer(0);
        } else if (cmd.equals("getattribute")) {
            return new String(getAttribute(parameters));
        } else if (cmd.equals("monsterdistribute")) {
            GameScreen.spawnMonsters(parameters);
        } else if (cmd.equals("monsterdistributeex")) {
            GameScreen.spawnMonstersAlt(parameters);
        } else if (cmd.equals("strtoint")) {
            return new Integer(strToInt(parameters));
        } else if (cmd.equals("inttostr")) {
            return new String(intToStr(parameters));
        } else if (cmd.equals("waittime")) {
            if (parameters != null && parameters.size() > 0) {
                // The caller's thread sleeps directly, with no event involved. A missing or
                // unparsable duration means 0 ms.
                UiHelper.sleep(UiHelper.parseIntOr(UiHelper.vectorItemString(parameters, 0), 0));
            }
        } else if (cmd.equals("upgrade")) {
            // With no argument, or an unparsable one, one level is added.
            int value = 1;
            if (parameters.size() > 0) {
                value = UiHelper.parseIntOr(UiHelper.vectorItemString(parameters, 0), 1);
            }
            GameScreen.battle.addLevels(value);
        } else if (cmd.equals("getattributebyname")) {
            return new String(getAttributeByName(parameters));
        } else if (cmd.equals("dropobject")) {
            dropObject(parameters);
        } else if (cmd.equals("useobject")) {
            useObject(parameters);
        } else if (cmd.equals("setenemydisvisible")) {
            GameScreen.instance.hideEnemies();
        } else if (cmd.equals("setenemyenvisible")) {
            GameScreen.instance.showEnemies();
        } else if (cmd.equals("setaction")) {
            setAction(parameters);
        } else if (cmd.equals("setdirection")) {
            setDirection(parameters);
        } else if (cmd.equals("setactordie")) {
            setActorDie(parameters);
        } else if (cmd.equals("setactorstateflag")) {
            setActorStateFlag(parameters);
        } else if (cmd.equals("end")) {
            // Switches the screen to state 6. showhelp below uses state 7 before blocking on its
            // own reply.
            GameScreen.instance.setState(6);
        } else if (cmd.equals("fillcolor")) {
            if (parameters.size() > 0) {
                // An unparsable color stores -1.
                GameScreen.instance.overlayColor = UiHelper
                        .parseIntOr(UiHelper.vectorItemString(
                                parameters, 0), -1);
            }
        } else if (cmd.equals("showhelp")) {
            GameScreen.instance.setState(7);
            showHelp();
            return new Integer(0);
        } else if (cmd.equals("isactive")) {
            return new String(isActive(parameters));
        } else if (cmd.equals("setmessagetype")) {
            // An unparsable type falls back to 0.
            GameScreen.instance.messageType = UiHelper.parseIntOr(UiHelper.vectorItemString(parameters, 0), 0);
        }
        // Reached by unknown names and by branches that have no return of their own.
        return new Integer(0);
    }

    // Blocks until handleReply accepts a reply matching the pending command.
    private final void waitForReply() {
        // The flag is cleared before polling so that a reply left over from an earlier command
        // does not end this wait at once.
        replyReceived = false;
        while (!replyReceived) {
            UiHelper.sleep(30);
        }
        // Resetting the version to -1 makes onMessage ignore any late or duplicate replies,
        // because no real reply carries that version.
        command.version = -1;
        command.clearParams();
    }

    /**
     * Registers interest in the version, then records it with no parameters and blocks. That last
     * step matters because onMessage compares parameters only for versions 1, 2, 4 and 16.
     */
    private final void sendCommand(int version) {
        prepareCommand(version);
        command.version = version;
        command.clearParams();
        waitForReply();
        finishCommand(version);
    }

    /**
     * Waits for a version-2 reply whose "src" equals the given actor id string.
     */
    private final void sendSourceCommand(String source) {
        prepareCommand(2);
        command.version = 2;
        command.clearParams();
        command.setParam("src", source);
        waitForReply();
        finishCommand(2);
    }

    /**
     * Waits for the version-256 reply after callExternal has set state 7.
     */
    private final void showHelp() {
        prepareCommand(256);
        command.version = 256;
        command.clearParams();
        waitForReply();
        finishCommand(256);
    }

    /**
     * Waits for a version-4 reply whose "idx" equals the given effect index string.
     */
    private final void sendIndexCommand(String idx) {
        prepareCommand(4);
        command.version = 4;
        command.clearParams();
        command.setParam("idx", idx);
        waitForReply();
        finishCommand(4);
    }

    /**
     * Waits for a version-16 reply whose "id" equals the given actor id string.
     */
    private final void sendIdCommand(String id) {
        prepareCommand(16);
        command.version = 16;
        command.clearParams();
        command.setParam("id", id);
        waitForReply();
        finishCommand(16);
    }

    /**
     * Registration happens only when no event types are pending, so the interpreter is registered
     * once however many types it tracks. addEventType then records this version.
     */
    private final void prepareCommand(int version) {
        if (eventTypeCount == 0) {
            EventBus.register(this);
        }
        addEventType(version);
    }

    /**
     * The mirror of prepareCommand: the interpreter unregisters only after the last tracked type
     * has been removed.
     */
    private final void finishCommand(int version) {
        removeEventType(version);
        if (eventTypeCount == 0) {
            EventBus.unregister(this);
        }
    }

    /**
     * A missing or unparsable dialog id parses to -2 and aborts; the extra value defaults to -1.
     * The flag is cleared before GameScreen.showDialog is called, so a reply produced during that
     * call is not lost. waitForReply would clear it too late. "old" = "4" separates dialog replies
     * from message ("5") and CG ("3") replies, which all share version 1.
     */
    private final boolean showDialog(Vector args) {
        String id = UiHelper.vectorItemString(args, 0);
        String extra = UiHelper.vectorItemString(args, 1);
        String text = UiHelper.vectorItemString(args, 2);
        int dialogId = UiHelper.parseIntOr(id, -2);
        int param = UiHelper.parseIntOr(extra, -1);
        if (dialogId == -2 || text == null) {
            Log.log("showDlg error");
            return false;
        }
        prepareCommand(1);
        command.version = 1;
        command.clearParams();
        command.setParam("old", "4");
        replyReceived = false;
        GameScreen.instance.showDialog(dialogId, param, text);
        while (!replyReceived) {
            UiHelper.sleep(30);
        }
        command.version = -1;
        command.clearParams();
        finishCommand(1);
        return true;
    }

    /**
     * Uses the same version-1 wait as showDialog, keyed by "old" = "5". The speed defaults to 0,
     * and the second argument is passed on as raw text.
     */
    private final boolean showMessage(Vector args) {
        String id = UiHelper.vectorItemString(args, 0);
        String extra = UiHelper.vectorItemString(args, 1);
        String text = UiHelper.vectorItemString(args, 2);
        String speedStr = UiHelper.vectorItemString(args, 3);
        int speed = UiHelper.parseIntOr(speedStr, 0);
        int dialogId = UiHelper.parseIntOr(id, -2);
        if (dialogId == -2 || text == null) {
            Log.log("showMessage error");
            return false;
        }
        prepareCommand(1);
        command.version = 1;
        command.clearParams();
        command.setParam("old", "5");
        replyReceived = false;
        GameScreen.instance.showMessage(dialogId, extra, text, speed);
        while (!replyReceived) {
            UiHelper.sleep(30);
        }
        command.version = -1;
        command.clearParams();
        finishCommand(1);
        return true;
    }

    /**
     * Missing values get defaults: map 1, x 0, y 0, direction 3, fade 4. For example, args ["7"]
     * becomes changeWorld(7, 0, 0, 3, 4). Only a missing map argument aborts; an unparsable one
     * falls back to map 1.
     */
    public static final void worldChange(Vector args) {
        String newMapStr = UiHelper.vectorItemString(args, 0);
        String xStr = UiHelper.vectorItemString(args, 1);
        String yStr = UiHelper.vectorItemString(args, 2);
        String dirStr = UiHelper.vectorItemString(args, 3);
        String fadeStr = UiHelper.vectorItemString(args, 4);
        int newMap = UiHelper.parseIntOr(newMapStr, 1);
        int x = UiHelper.parseIntOr(xStr, 0);
        int y = UiHelper.parseIntOr(yStr, 0);
        int dir = UiHelper.parseIntOr(dirStr, 3);
        int fade = UiHelper.parseIntOr(fadeStr, 4);
        if (newMapStr == null) {
            Log.log("worldChange error");
            return;
        }
        GameScreen.instance.changeWorld(newMap, x, y, dir, fade);
    }

    /**
     * A missing or unparsable id gives -1 and is rejected. The effect is added with a null owner.
     */
    public static final void playCartoon(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        int skillId = UiHelper.parseIntOr(idStr, -1);
        if (skillId == -1) {
            Log.log("playCartoon error");
            return;
        }
        GameScreen.instance.gameMap.addEffect(null, skillId);
    }

    /**
     * Negative or unparsable effect numbers are ignored.
     */
    public static final void showEffect(Vector args) {
        int value = UiHelper.parseIntOr(UiHelper.vectorItemString(args, 0), -1);
        if (value >= 0) {
            GameScreen.instance.showEffect(value);
        }
    }

    /**
     * Each of the six arguments defaults to -1 and is passed to createTimedSprite without further
     * checks.
     */
    public static final void showActorEffect(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String typeStr = UiHelper.vectorItemString(args, 1);
        String delayStr = UiHelper.vectorItemString(args, 2);
        String repeatStr = UiHelper.vectorItemString(args, 3);
        String durationStr = UiHelper.vectorItemString(args, 4);
        String idxStr = UiHelper.vectorItemString(args, 5);
        int type = UiHelper.parseIntOr(idStr, -1);
        int typeVal = UiHelper.parseIntOr(typeStr, -1);
        int delay = UiHelper.parseIntOr(delayStr, -1);
        int repeat = UiHelper.parseIntOr(repeatStr, -1);
        int duration = UiHelper.parseIntOr(durationStr, -1);
        int index = UiHelper.parseIntOr(idxStr, -1);
        GameScreen.instance.gameMap.createTimedSprite(type, typeVal, delay, repeat, duration, index);
    }

    /**
     * Takes the same arguments and makes the same call as showActorEffect; showactoreffect_waitend
     * uses this entry point.
     */
    public static final void showActorEffectAlt(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String typeStr = UiHelper.vectorItemString(args, 1);
        String delayStr = UiHelper.vectorItemString(args, 2);
        String repeatStr = UiHelper.vectorItemString(args, 3);
        String durationStr = UiHelper.vectorItemString(args, 4);
        String idxStr = UiHelper.vectorItemString(args, 5);
        int type = UiHelper.parseIntOr(idStr, -1);
        int typeVal = UiHelper.parseIntOr(typeStr, -1);
        int delay = UiHelper.parseIntOr(delayStr, -1);
        int repeat = UiHelper.parseIntOr(repeatStr, -1);
        int duration = UiHelper.parseIntOr(durationStr, -1);
        int index = UiHelper.parseIntOr(idxStr, -1);
        GameScreen.instance.gameMap.createTimedSprite(type, typeVal, delay, repeat, duration, index);
    }

    /**
     * Both a parsable language number and verse text are required; otherwise the call is logged
     * and nothing is shown.
     */
    public static final void showVerse(Vector args) {
        String langStr = UiHelper.vectorItemString(args, 0);
        String verseStr = UiHelper.vectorItemString(args, 1);
        int lang = UiHelper.parseIntOr(langStr, -1);
        if (lang == -1 || verseStr == null) {
            Log.log("ShowVerse error");
            return;
        }
        GameScreen.instance.showVerse(lang, verseStr);
    }

    /**
     * An unparsable id becomes 0, but missing data aborts. Blocks like showDialog, keyed by "old"
     * = "3".
     */
    private final void playCg(Vector args) {
        String id = UiHelper.vectorItemString(args, 0);
        String data = UiHelper.vectorItemString(args, 1);
        int value = UiHelper.parseIntOr(id, 0);
        if (data == null) {
            Log.log("playCg error");
            return;
        }
        prepareCommand(1);
        command.version = 1;
        command.clearParams();
        command.setParam("old", "3");
        replyReceived = false;
        GameScreen.instance.playCg(value, data);
        while (!replyReceived) {
            UiHelper.sleep(30);
        }
        command.version = -1;
        command.clearParams();
        finishCommand(1);
    }

    /**
     * Centers the camera on the sprite by subtracting half the screen size. A sprite at (400, 300)
     * on a 240x320 screen gives a target of (280, 140). A false return tells callExternal to skip
     * the version-64 wait.
     */
    public static final boolean setActorView(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String speedStr = UiHelper.vectorItemString(args, 1);
        int id = UiHelper.parseIntOr(idStr, 0);
        int speed = UiHelper.parseIntOr(speedStr, 0);
        if (id == 0) {
            Log.log("setActorView error");
            return false;
        }
        Widget widget = GameScreen.instance.gameMap.findSpriteById(id);
        if (widget == null) {
            return false;
        }
        int x = widget.getX() - Scene.screenWidth / 2;
        int y = widget.getY() - Scene.screenHeight / 2;
        GameScreen.camera.panToEntity(id, x, y, speed);
        return true;
    }

    public static final void setView(Vector args) {
        String xStr = UiHelper.vectorItemString(args, 0);
        String yStr = UiHelper.vectorItemString(args, 1);
        String speedStr = UiHelper.vectorItemString(args, 2);
        // The given point is treated as the desired screen center, so missing coordinates default
        // to 0 and the target becomes minus half a screen.
        int x = UiHelper.parseIntOr(xStr, 0) - Scene.screenWidth / 2;
        int y = UiHelper.parseIntOr(yStr, 0) - Scene.screenHeight / 2;
        int speed = UiHelper.parseIntOr(speedStr, 0);
        GameScreen.camera.panTo(x, y, speed);
    }

    /**
     * Id 1 addresses the battle object rather than a map sprite, and id 0 means missing or
     * invalid. For an unknown sprite the value is dropped silently.
     */
    public static final void setAttribute(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String name = UiHelper.vectorItemString(args, 1);
        String value = UiHelper.vectorItemString(args, 2);
        int id = UiHelper.parseIntOr(idStr, 0);
        if (id == 0 || name == null || value == null) {
            Log.log("setAttribute error");
            return;
        }
        if (id == 1) {
            GameScreen.battle.setProperty(name, value);
            return;
        }
        Widget widget = GameScreen.instance.gameMap.findSpriteById(id);
        if (widget != null) {
            widget.setProperty(name, value);
        }
    }

    /**
     * Uses the same id routing as setAttribute. Errors and unknown sprites give an empty string.
     */
    public static final String getAttribute(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String name = UiHelper.vectorItemString(args, 1);
        int id = UiHelper.parseIntOr(idStr, 0);
        if (id == 0 || name == null) {
            Log.log("getAttribute error");
            return "";
        }
        if (id == 1) {
            return GameScreen.battle.getProperty(name);
        }
        Widget widget = GameScreen.instance.gameMap.findSpriteById(id);
        if (widget != null) {
            return widget.getProperty(name);
        }
        return "";
    }

    /**
     * Looks the actor up by name instead of id. An empty or missing name returns "".
     */
    public static final String getAttributeByName(Vector args) {
        String actorName = UiHelper.vectorItemString(args, 0);
        String name = UiHelper.vectorItemString(args, 1);
        if (actorName == null || actorName.equals("") || name == null) {
            Log.log("getAttribute error");
            return "";
        }
        Widget widget = GameScreen.instance.gameMap.findSpriteByName(actorName);
        if (widget != null) {
            return widget.getProperty(name);
        }
        return "";
    }

    /**
     * currentMusic is updated only for a non-empty name, but play is called either way. times
     * defaults to 1 when absent, and to -1 when present but unparsable.
     */
    public static final void playSound(Vector args) {
        String file = UiHelper.vectorItemString(args, 0);
        if (file != null && !file.equals("")) {
            ShopData.currentMusic = file;
        }
        int times = 1;
        if (args.size() > 1) {
            times = UiHelper.parseIntOr(UiHelper.vectorItemString(args, 1), -1);
        }
        ShopData.play(file, times);
    }

    /**
     * Id 0, missing or unparsable, is rejected. Otherwise the sprite is only marked as removed
     * through markSpriteRemoved.
     */
    public static final void deleteActor(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        int id = UiHelper.parseIntOr(idStr, 0);
        if (id == 0) {
            Log.log("deleteActor error");
            return;
        }
        GameScreen.instance.gameMap.markSpriteRemoved(id);
    }

    /**
     * When the id is invalid or the sprite is not found, a version-2 event with "src" set to the
     * raw id is dispatched. That is the reply shape sendSourceCommand waits for. A found sprite is
     * cast to Npc and told to walk.
     */
    public static final void moveTo(Vector args) {
        String id = UiHelper.vectorItemString(args, 0);
        String destX = UiHelper.vectorItemString(args, 1);
        String destY = UiHelper.vectorItemString(args, 2);
        int actor = UiHelper.parseIntOr(id, -1);
        int x = UiHelper.parseIntOr(destX, 0);
        int y = UiHelper.parseIntOr(destY, 0);
        if (actor == -1) {
            ParamStore em = new ParamStore();
            em.version = 2;
            em.setParam("src", id);
            EventBus.dispatch(em);
            Log.log("moveActor error");
            return;
        }
        Npc npc = (Npc) GameScreen.instance.gameMap.findAndActivateSprite(actor, true);
        if (npc != null) {
            npc.walkTo(x, y);
        } else {
            ParamStore em = new ParamStore();
            em.version = 2;
            em.setParam("src", id);
            EventBus.dispatch(em);
        }
    }

    /**
     * The delay defaults to 1000 and the repeat count to 1. A negative or missing timer index is
     * rejected.
     */
    public static final void startTime(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String delayStr = UiHelper.vectorItemString(args, 1);
        String repeatStr = UiHelper.vectorItemString(args, 2);
        int idx = UiHelper.parseIntOr(idStr, -1);
        int delay = UiHelper.parseIntOr(delayStr, 1000);
        int repeat = UiHelper.parseIntOr(repeatStr, 1);
        if (idx < 0) {
            Log.log("startTime error");
            return;
        }
        GameScreen.instance.gameMap.startTimer(idx, delay, repeat);
    }

    /**
     * Returns the flag state as the string "1" or "0". A missing id checks flag 0.
     */
    public static final String isActive(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        int flag = UiHelper.parseIntOr(idStr, 0);
        if (GameScreen.instance.isFlagSet(flag)) {
            return "1";
        }
        return "0";
    }

    /**
     * A missing value, and any exception from the variable store, both give an empty string.
     */
    public static final String getVariable(Vector vector) {
        String var = UiHelper.vectorItemString(vector, 0);
        if (var == null) {
            Log.log("getVariable error");
            return "";
        }
        try {
            String value = GameScreen.instance.variables.getParam(var);
            return value != null ? value : "";
        } catch (Exception e) {
            System.out.println(e.toString());
            return "";
        }
    }

    /**
     * A few reserved names write GameScreen fields instead of the variable store. An unparsable
     * value keeps the current field value. "fmapid" also recomputes fmapData from the current
     * mapId, so mapid should be set first.
     */
    public static final void setVariable(Vector args) {
        String name = UiHelper.vectorItemString(args, 0);
        String value = UiHelper.vectorItemString(args, 1);
        if (name == null || value == null) {
            Log.log("setvariable error");
            return;
        }

        if (name.equals("mapid")) {
            GameScreen.instance.mapId = UiHelper.parseIntOr(value, GameScreen.instance.mapId);
        } else if (name.equals("fmapid")) {
            GameScreen.instance.fmapId = UiHelper.parseIntOr(value, GameScreen.instance.fmapId);
            GameScreen.instance.fmapData = GameScreen.instance.findMapPoint(
                    GameScreen.instance.mapId, GameScreen.instance.fmapId);
        } else if (name.equals("fmapx")) {
            GameScreen.instance.fmapX = UiHelper.parseIntOr(value, GameScreen.instance.fmapX);
        } else if (name.equals("fmapy")) {
            GameScreen.instance.fmapY = UiHelper.parseIntOr(value, GameScreen.instance.fmapY);
        } else if (name.equals("drawhp")) {
            // Any positive number turns HP drawing on; zero, negative or unparsable values turn it
            // off.
            GameScreen.instance.drawHp = UiHelper.parseIntOr(value, 0) > 0;
        } else {
            GameScreen.instance.variables.setParam(name, value);
        }
    }

    /**
     * Arguments come in the order max, then min. ["r", "10", "3"] stores randomRange(3, 10) as a
     * string under "r". Missing values, unparsable values and max < min are rejected.
     */
    public static final void setRandomVariable(Vector args) {
        String name = UiHelper.vectorItemString(args, 0);
        String maxStr = UiHelper.vectorItemString(args, 1);
        String minStr = UiHelper.vectorItemString(args, 2);
        if (name == null || maxStr == null || minStr == null) {
            Log.log("SetRandomvariable error");
            return;
        }
        int max = UiHelper.parseIntOr(maxStr, -1);
        int min = UiHelper.parseIntOr(minStr, -1);
        if (max == -1 || min == -1 || max < min) {
            Log.log("SetRandomvariable error");
            return;
        }
        GameScreen.instance.variables.setParam(name, UiHelper.randomRange(min, max) + "");
    }

    public static final int getActorCount() {
        return GameScreen.instance.gameMap.getActorCount();
    }

    /**
     * With an id, only that Npc is frozen. With no arguments, every layer-3 sprite is frozen,
     * battle input is reset, the camera stops and monsters pause. Each cast sits in its own try,
     * so one bad sprite does not stop the rest.
     */
    public static final void breakGame(Vector parameters) {
        if (GameScreen.battle != null) {
            GameScreen.battle.finishAction();
        }
        if (parameters.size() > 0) {
            String idStr = UiHelper.vectorItemString(parameters, 0);
            int id = UiHelper.parseIntOr(idStr, -1);
            if (id == -1) {
                return;
            }
            // An id of -1 returns early, but a non-Npc sprite would make this cast throw back to
            // the caller.
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            if (npc != null) {
                npc.freezeForScript();
            }
        } else {
            Vector npcs = GameScreen.instance.gameMap.getSpritesOfLayer(3);
            for (int i = 0; npcs != null && i < npcs.size(); i++) {
                try {
                    Npc npc = (Npc) npcs.elementAt(i);
                    npc.freezeForScript();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (GameScreen.battle != null) {
                GameScreen.battle.resetInput();
            }
            GameScreen.camera.stop();
            GameScreen.instance.monstersPaused = true;
        }
    }

    /**
     * Reverses breakGame. With an id, only that Npc resumes its idle check. Otherwise the camera
     * follows the battle object, the state returns to 1, every layer-3 Npc resumes and monsters
     * unpause.
     */
    public static final void continueGame(Vector parameters) {
        if (parameters.size() > 0) {
            String idStr = UiHelper.vectorItemString(parameters, 0);
            int id = UiHelper.parseIntOr(idStr, -1);
            if (id == -1) {
                return;
            }
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            if (npc != null) {
                npc.idleCheck();
            }
        } else {
            GameScreen.camera.followEntity(GameScreen.battle);
            GameScreen.instance.setState(1);
            Vector npcs = GameScreen.instance.gameMap.getSpritesOfLayer(3);
            for (int i = 0; npcs != null && i < npcs.size(); i++) {
                Npc npc = (Npc) npcs.elementAt(i);
                npc.idleCheck();
            }
            GameScreen.battle.checkActionFinished();
            GameScreen.instance.monstersPaused = false;
        }
    }

    /**
     * Unparsable or missing text gives -1.
     */
    public static final int strToInt(Vector parameters) {
        String str = UiHelper.vectorItemString(parameters, 0);
        return UiHelper.parseIntOr(str, -1);
    }

    /**
     * Returns the first argument as it is, or "" when it is missing.
     */
    public static final String intToStr(Vector parameters) {
        String str = UiHelper.vectorItemString(parameters, 0);
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * The script argument order (id, param, amount, x, y, chance, type) differs from the order
     * dropObject expects, so the values are reordered here. The defaults are x 0, y 100 and chance
     * 100, and type 1 sends the drop to the hero.
     */
    public static final String dropObject(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String paramStr = UiHelper.vectorItemString(args, 1);
        String amountStr = UiHelper.vectorItemString(args, 2);
        String posXStr = UiHelper.vectorItemString(args, 3);
        String posYStr = UiHelper.vectorItemString(args, 4);
        String chanceStr = UiHelper.vectorItemString(args, 5);
        String typeStr = UiHelper.vectorItemString(args, 6);

        int x = UiHelper.parseIntOr(posXStr, 0);
        int y = UiHelper.parseIntOr(posYStr, 100);
        int chance = UiHelper.parseIntOr(chanceStr, 100);
        int type = UiHelper.parseIntOr(typeStr, 0);
        boolean toHero = type == 1;

        int id = UiHelper.parseIntOr(idStr, -1);
        int amount = UiHelper.parseIntOr(amountStr, -1);
        int param = UiHelper.parseIntOr(paramStr, 0);

        return GameScreen.instance.dropObject(param, id, amount, y, chance, x, toHero);
    }

    /**
     * Id 8 changes gold rather than adding an item, clamped at zero: gold 30 plus amount -50 gives
     * 0. An unparsable amount becomes -1.
     */
    public static final void useObject(Vector args) {
        String idStr = UiHelper.vectorItemString(args, 0);
        String paramStr = UiHelper.vectorItemString(args, 1);
        String amountStr = UiHelper.vectorItemString(args, 2);
        int id = UiHelper.parseIntOr(idStr, -1);
        int amount = UiHelper.parseIntOr(amountStr, -1);
        if (id == 8) {
            GameScreen.battle.gold += amount;
            if (GameScreen.battle.gold < 0) {
                GameScreen.battle.gold = 0;
            }
        } else {
            GameScreen.battle.addItem(id, paramStr, amount);
        }
    }

    /**
     * Delay defaults to 1 and repeat to 0, and only repeat 1 makes the action loop. If the
     * scripted action throws, the sprite action is set directly, and a second failure is ignored.
     */
    public static final void setAction(Vector parameters) {
        String idStr = UiHelper.vectorItemString(parameters, 0);
        String actionStr = UiHelper.vectorItemString(parameters, 1);
        String delayStr = UiHelper.vectorItemString(parameters, 2);
        String repeatStr = UiHelper.vectorItemString(parameters, 3);
        int id = UiHelper.parseIntOr(idStr, -1);
        int action = UiHelper.parseIntOr(actionStr, -1);
        int delay = UiHelper.parseIntOr(delayStr, 1);
        int repeat = UiHelper.parseIntOr(repeatStr, 0);
        if (action == -1 || id == -1) {
            return;
        }
        try {
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            npc.playScriptedAction(action, delay, repeat == 1, 0);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
                npc.sprite.setAction(action);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A missing sprite, or one that is not an Npc, is skipped silently.
     */
    public static final void setDirection(Vector parameters) {
        String idStr = UiHelper.vectorItemString(parameters, 0);
        String dirStr = UiHelper.vectorItemString(parameters, 1);
        int id = UiHelper.parseIntOr(idStr, -1);
        int dir = UiHelper.parseIntOr(dirStr, -1);
        if (dir == -1 || id == -1) {
            return;
        }
        try {
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            npc.setDirection(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Failures, including an unknown id or a non-Npc sprite, are swallowed.
     */
    public static final void setActorDie(Vector parameters) {
        String idStr = UiHelper.vectorItemString(parameters, 0);
        int id = UiHelper.parseIntOr(idStr, -1);
        if (id == -1) {
            return;
        }
        try {
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            npc.dieByScript();
        } catch (Exception e) {
        }
    }

    public static final void setActorStateFlag(Vector parameters) {
        String idStr = UiHelper.vectorItemString(parameters, 0);
        String nameStr = UiHelper.vectorItemString(parameters, 1);
        String timeStr = UiHelper.vectorItemString(parameters, 2);
        String onStr = UiHelper.vectorItemString(parameters, 3);
        int id = UiHelper.parseIntOr(idStr, -1);
        if (id == -1) {
            return;
        }
        int time = UiHelper.parseIntOr(timeStr, -1);
        // Only the exact string "1" switches the flag on; anything else, including null, switches
        // it off.
        boolean state = "1".equals(onStr);
        try {
            Npc npc = (Npc) GameScreen.instance.gameMap.findSpriteById(id);
            npc.addEffect(nameStr, time, state);
        } catch (Exception e) {
        }
    }

    /**
     * Both elements of a pair are removed before invoke runs, so an exception inside invoke cannot
     * leave a half-consumed pair at the head of the queue.
     */
    @Override
    public final void run() {
        while (queue.size() > 0) {
            try {
                String name = (String) queue.elementAt(0);
                Vector vals = (Vector) queue.elementAt(1);
                queue.removeElementAt(0);
                queue.removeElementAt(0);
                invoke(name, vals);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        running = false;
    }

    /**
     * Always reads fresh data and does not add the result to the cache.
     */
    public static final ScriptInterpreter loadScriptNoCache(String file) {
        return loadScript(file, false);
    }

    public static final ScriptInterpreter loadScript(String file, boolean cache) {
        if (cache) {
            // On a cache hit, the stored interpreter instance itself is returned and is shared
            // with every other caller of the same file.
            ComponentHolder holder = (ComponentHolder) ResourceCache.getInstance().get(file);
            if (holder != null) {
                return holder.payload;
            }
        }
        // Missing or empty resource data returns null rather than an empty interpreter.
        byte[] data = ResourceLoader.getInstance().loadBytes(4, file);
        if (data == null || data.length <= 0) {
            return null;
        }
        ScriptInterpreter script = new ScriptInterpreter();
        String code = "";
        try {
            // When decoding fails, code stays empty and loading continues with it.
            code = new String(data, "utf-8");
        } catch (Exception e) {
            Log.log("Script:Code" + e.getMessage());
        }
        Vector lines = UiHelper.splitString(code, '\n');
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            script.addLine(line);
        }
        if (cache) {
            ComponentHolder holder = new ComponentHolder();
            holder.payload = script;
            ResourceCache.getInstance().put(file, holder);
        }
        return script;
    }

    /**
     * The name and arguments are appended as one pair. A worker thread is started only when none
     * is running; otherwise the active run loop picks up the new pair.
     */
    public final void queueCommand(String name, Vector vals) {
        queue.addElement(name);
        queue.addElement(vals);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    /**
     * Messages whose version differs from the pending command are ignored, which includes
     * everything while the version is -1. Versions 1, 2, 16 and 4 must also match their key
     * parameter, while any other version matches on the version alone.
     */
    public final void onMessage(ParamStore store) {
        if (command.version != store.version) {
            return;
        }
        if (store.version == 1) {
            String a = store.getParam("old");
            String b = command.getParam("old");
            if (a.equals(b)) {
                replyReceived = true;
            }
        } else if (store.version == 2) {
            String a = store.getParam("src");
            String b = command.getParam("src");
            if (a.equals(b)) {
                replyReceived = true;
            }
        } else if (store.version == 16) {
            String a = store.getParam("id");
            String b = command.getParam("id");
            if (a.equals(b)) {
                replyReceived = true;
            }
        } else if (store.version == 4) {
            String a = store.getParam("idx");
            String b = command.getParam("idx");
            if (a.equals(b)) {
                replyReceived = true;
            }
        } else if (store.version == command.version) {
            replyReceived = true;
        }
    }

    public final String toString() {
        return "script";
    }
}
