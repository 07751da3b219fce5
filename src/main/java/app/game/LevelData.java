package app.game;

public final class LevelData extends ScriptRef {
   public byte[] collision;
   public short width;
   public short height;
   public short spawnX;
   public short[] spawnPoints;
   public short[][] routes;
   public byte[] mapData;
   public short[][] triggers;
   public short[][] entities;
   public short version;
   public short[][] waypoints;
   public short layer;
   public short flags;
}
