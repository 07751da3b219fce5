/*
 * Holds a level's loaded data as public fields (size, spawn X, map bytes, module, frame and action
 * tables) with no behaviour of its own.
 */
package app.game;

public final class LevelData extends ScriptRef {
   public byte[] frameFlags;
   public short width;
   public short height;
   public short spawnX;
   public short[] actionIds;
   public short[][] modules;
   public byte[] mapData;
   public short[][] framePieces;
   public short[][] actionFrames;
   public short version;
   public short[][] frameBoxes;
   public short layer;
   public short flags;
}
