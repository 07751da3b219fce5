/*
 * Plays background MIDI music through one shared static Player. play loads the track bytes through
 * ResourceLoader and starts a fresh player unless the same track is already running. setVolume
 * clamps the level and either applies it or releases the player at 0. pause and resume use the
 * paused flag so that only music stopped by pause is restarted. All the state is in static fields
 * without synchronization.
 */
package app.game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音管理：背景音乐(MIDI)的播放、音量和开关。
 * 主机没有MIDI设备时所有调用都静默失败。
 */
public final class ShopData {

    // 音量 0..100, 每档20
    public static int volume = 60;

    // 当前背景音乐
    public static String currentMusic = "w_start1";

    /**
     * Null when nothing is loaded or after reset.
     */
    private static Player player;

    /**
     * Lets a repeated play of the same running track skip reloading.
     */
    private static String playerName;

    // 是否因切到后台而暂停
    private static boolean paused;

    // 播放音乐, loops为-1时循环
    public static void play(String name, int loops) {
        try {
            // At volume 0 nothing is loaded, so raising the volume later does not start music
            // until play is called again.
            if (name == null || volume <= 0) {
                return;
            }
            // 同一首正在播放, 只更新音量
            if (player != null && name.equals(playerName) && player.getState() == Player.STARTED) {
                applyVolume();
                return;
            }
            // The previous player is closed first, so at most one player is open at a time.
            reset();
            // If the bytes are missing, the method returns after reset, so the player stays null.
            byte[] data = ResourceLoader.getInstance().loadBytes(0, name);
            if (data == null) {
                return;
            }
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            playerName = name;
            player.realize();
            // MMAPI's setLoopCount rejects 0, so a count of 0 leaves the default of a single play.
            if (loops != 0) {
                player.setLoopCount(loops);
            }
            // The level is set before start so playback begins at the current volume.
            applyVolume();
            player.start();
        } catch (Throwable e) {
        }
    }

    // 调整音量, 到0时停止
    public static void changeVolume(int delta) {
        // There is no snapping to steps. For example, volume 20 with delta -20 becomes 0, which
        // resets and releases the player.
        setVolume(volume + delta);
    }

    public static void setVolume(int v) {
        // Values are clamped, so 120 becomes 100 and -20 becomes 0.
        volume = Math.max(0, Math.min(100, v));
        if (volume == 0) {
            reset();
        } else {
            // With no player loaded, applyVolume fails quietly, and raising the volume alone does
            // not restart music.
            applyVolume();
        }
    }

    // 停止并释放播放器
    public static void reset() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        // These fields are cleared even if close threw.
        player = null;
        playerName = null;
        paused = false;
    }

    // 开启或关闭声音
    public static void setOpen(boolean on) {
        if (!on) {
            setVolume(0);
        } else if (volume == 0) {
            // Turning sound on changes the volume only when it is muted, and it does not restart
            // music by itself.
            setVolume(60);
        }
    }

    // 暂停音乐
    public static void pause() {
        try {
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
                // paused is set only when a running player was actually stopped.
                paused = true;
            }
        } catch (Throwable e) {
        }
    }

    // 从暂停处继续播放
    public static void resume() {
        try {
            if (paused && player != null && volume > 0) {
                player.start();
            }
        } catch (Throwable e) {
        }
        // The flag is cleared even when nothing restarted, so a second resume does nothing.
        paused = false;
    }

    private static void applyVolume() {
        try {
            // If player is null, the NullPointerException is swallowed, so the volume only reaches
            // an open player.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }
}
