/*
 * Parses a binary map record into a tile grid, a list of sprite layers and an optional script,
 * then each frame works out which part of the grid and which sprites are on screen and draws them.
 * loadMapData must run before update and paint: it fills tiles and layers, creates the static
 * viewRect and sets loaded. buildTileImages rewrites the grid's tile ids into indexes of
 * tileImages. The grid size and tile size are static fields, so every instance shares those of the
 * last map loaded. Timers are held as ParamStore entries and polled by onMessage, which queues
 * script calls. Sprite state and recorded ids can be saved to record stores and read back.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap extends ScriptRef {

   /**
    * Loaded on demand by drawTitle and set to null when the title period ends, so the next title
    * reloads it.
    */
   public Image             dialogImage;

   /**
    * Number of used slots in idList; containsId looks only at the first idCount entries.
    */
   public int               idCount;

   /**
    * Starts with 10 slots and grows by 5 in addId; saveOpenedBoxes writes every slot, used or not.
    */
   public int[]             idList          = new int[10];

   /**
    * Set per sprite while loading; true when a type-3 sprite's id is already in idList, which
    * keeps that sprite out of its layer.
    */
   public boolean           skipSprite      = false;

   /**
    * Taken from the first Graphics passed to paint or drawTitle, together with fontHeight.
    */
   public Font              font;

   public int               fontHeight;

   public int               mapVersion      = 0;

   public boolean           combatAllowed   = true;

   public String            mapName;

   /**
    * Static and read from one unsigned byte, so it ranges 0 to 255 and is shared by all instances;
    * rows, tileWidth and tileHeight follow the same rule.
    */
   public static int        columns         = 0;

   public static int        rows            = 0;

   public static int        tileWidth       = 0;

   public static int        tileHeight      = 0;

   /**
    * Indexed [row][column][slot]: slot 0 is 1 when the packed nibble's high bit was set, slot 1 is
    * the transform 0 to 7 passed to drawRegion, slot 2 the tile id, which buildTileImages turns
    * into an index into tileImages.
    */
   public short[][][]       tiles;

   public Image[]           tileImages;

   /**
    * ItemInfo entries holding an image name and the id of its first tile, in file order; emptied
    * by buildTileImages once the tiles are cut out.
    */
   public Vector            tileSets        = new Vector();

   public String            scriptName;

   public ScriptInterpreter script;

   /**
    * MapLayer objects in file order followed by one extra type-5 layer; type lookups return the
    * first layer with a matching type.
    */
   public Vector            layers          = new Vector();

   /**
    * firstColumn to lastColumn and firstRow to lastRow form the inclusive tile window that update
    * computes and paint draws.
    */
   public int               firstColumn     = 0;

   public int               lastColumn      = 0;

   public int               firstRow        = 0;

   public int               lastRow         = 0;

   /**
    * Pixel position of the first visible tile; with scrolling it lies between minus one tile and
    * zero, so partial tiles fill the edge.
    */
   public int               offsetX         = 0;

   public int               offsetY         = 0;

   /**
    * Added to the camera in update; only one axis applies per frame, X taking precedence when it
    * is nonzero.
    */
   public int               cameraOffsetX   = 0;

   public int               cameraOffsetY   = 0;

   public int               cameraX;

   public int               cameraY;

   /**
    * dataLength and dataIndex form the cursor of the byte reader; every read advances dataIndex
    * and isEndOfData compares the two.
    */
   private int              dataLength;

   private int              dataIndex;

   public boolean           loaded          = false;

   /**
    * True from load until onShow has been queued once, after the title period.
    */
   private boolean          pendingShow     = true;

   public boolean           showingTitle    = true;

   /**
    * Zero means the title period has not started; paint stamps it on the first drawn title frame.
    */
   public long              titleStart;

   public Vector            timers          = new Vector();

   /**
    * Rebuilt by every update and kept in ascending y order, so sprites lower on screen are drawn
    * over those above.
    */
   public Vector            visibleSprites  = new Vector();

   /**
    * Static region around the camera; when the camera leaves it update recentres it and tells the
    * layers. reset sets it to null.
    */
   public static Rect       viewRect;

   public Vector            effects         = new Vector();

   /**
    * Scratch copies of the timer fields being checked in onMessage; they hold the last timer
    * examined.
    */
   public long              timerStart;

   public int               timerDelay;

   public int               timerRepeat;

   public int               timerRuns;

   public int               timerEvent;

   /**
    * Maps a signed byte to 0..255, for example -1 to 255 and -128 to 128; non-negative values pass
    * unchanged.
    */
   public final short toUnsigned(byte value) {
      if (value < 0) {
         return (short)(256 + value);
      }
      return value;
   }

   /**
    * On exhausted data logs, returns 0 and leaves the cursor where it is, so later reads fail the
    * same way.
    */
   public final short readUnsignedByte(byte[] data) {
      if (this.isEndOfData()) {
         System.err
            .println(new StringBuffer()
               .append("\u5b57\u8282\u8d85\u8fc7\u957f\u5ea6\u9650\u5236,readUnsignByteFromMapData\uff01dataIndex=")
               .append(this.dataIndex).toString());
         return 0;
      }
      short value = this.toUnsigned(data[this.dataIndex]);
      ++this.dataIndex;
      return value;
   }

   /**
    * The length prefix is one unsigned byte when byteLength is true, else a big-endian short; the
    * bytes after it are decoded as UTF-8. Lengths above 127 are logged but still read. Yields an
    * empty string when the cursor reaches the end of data while copying or when decoding throws.
    */
   public final String readString(byte[] data, boolean byteLength) {
      short length;
      if (byteLength) {
         length = this.readUnsignedByte(data);
      } else {
         length = this.readShort(data);
      }
      if (length > 127) {
         System.out.println(new StringBuffer().append("map \u683c\u5f0f\u53ef\u80fd\u9519\u8bef\uff0c\u5b57\u7b26\u4e32\u957f\u5ea6\u5927\u4e8e127=")
            .append(length).append(",isByte=").append(byteLength).append(",dataIndex=")
            .append(this.dataIndex).append(",byte=").append(data[this.dataIndex - 1]).toString());
      }

      byte[] bytes = new byte[length];

      for (int i = 0; i < length; ++i) {
         bytes[i] = data[this.dataIndex];
         ++this.dataIndex;
         if (this.isEndOfData()) {
            System.err
               .println(new StringBuffer().append("\u5b57\u8282\u8d85\u8fc7\u957f\u5ea6\u9650\u5236\uff01dataIndex=").append(this.dataIndex)
                  .append(",strsize=").append(length).toString());
            return "";
         }
      }

      try {
         return new String(bytes, "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Reads two bytes big-endian, so 0x01 then 0x2C gives 300; values from 0x8000 up come out
    * negative.
    */
   public final short readShort(byte[] data) {
      if (this.isEndOfData()) {
         System.err
            .println(new StringBuffer()
               .append("\u5b57\u8282\u8d85\u8fc7\u957f\u5ea6\u9650\u5236,readShortFromMapData\uff01dataIndex=")
               .append(this.dataIndex).toString());
         return 0;
      }
      byte high = data[this.dataIndex];
      ++this.dataIndex;
      byte low = data[this.dataIndex];
      ++this.dataIndex;
      return this.toShort(high, low);
   }

   /**
    * Layout after five skipped bytes: an ignored byte, version, combat flag (1 allows combat),
    * name, columns, rows, tile width, tile height, script name, layer count, an ignored byte, the
    * tile set list, packed tile flags, tile ids, layers and an end flag. Any early return leaves
    * loaded false, so paint draws nothing for this map.
    */
   public final void loadMapData(byte[] data) {
      this.addEventType(8192);
      this.pendingShow = true;
      this.dataLength = data.length;
      // The first five bytes of the record are not read by this parser; parsing begins at offset
      // 5.
      this.dataIndex = 5;
      if (this.isEndOfData()) {
         return;
      }
      this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      this.mapVersion = this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      this.combatAllowed = this.readUnsignedByte(data) == 1;
      if (this.isEndOfData()) {
         return;
      }
      // The name is read without an end check; columns is then read from wherever its prefix left
      // the cursor.
      this.mapName = this.readString(data, true);
      columns = this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      rows = this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      tileWidth = this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      tileHeight = this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      this.scriptName = this.readString(data, true);
      short layerCount = this.readUnsignedByte(data);
      this.readUnsignedByte(data);
      if (this.isEndOfData()) {
         return;
      }
      // The tile set list has a short length prefix, unlike the header strings, which use a byte.
      String tileFiles = this.readString(data, false);
      if (this.isEndOfData()) {
         return;
      }
      if (tileFiles.length() > 0) {
         // Each comma-separated entry has the form image|firstTileId; entries with fewer than two
         // parts are logged and skipped, and a non-numeric id becomes 0.
         Vector entries = UiHelper.splitString(tileFiles, ',');

         for (int i = 0; i < entries.size(); ++i) {
            String entry = (String)entries.elementAt(i);
            Vector parts = UiHelper.splitString(entry, '|');
            if (parts.size() < 2) {
               Log.warn(new StringBuffer().append("map tile image size error,size=")
                  .append(parts.size()).toString());
            } else {
               ItemInfo tileSet = new ItemInfo();
               tileSet.imageName = (String)parts.elementAt(0);
               tileSet.firstTileId = UiHelper.parseIntOr((String)parts.elementAt(1), 0);
               this.tileSets.addElement(tileSet);
            }

            parts.removeAllElements();
         }

         entries.removeAllElements();
      }

      // Three slots per cell: the flag, the transform and the tile id described on the field.
      this.tiles = new short[rows][columns][3];
      int column = 0;
      int row = 0;
      boolean reading = true;

      // every byte holds two tiles: a nibble's high bit is a flag, its low three bits the transform
      while (reading) {
         // Two cells per byte, high nibble first. Example: byte 0x9A is -102; -102 >> 4 is -7 and
         // & 15 gives 9, so the first cell gets flag 1 and transform 1, the second (10) flag 1 and
         // transform 2.
         byte packed = data[this.dataIndex];
         ++this.dataIndex;
         // Masking with 15 after the shift drops the sign bits that >> copies in from a negative
         // byte.
         byte[] nibbles = new byte[]{(byte)(packed >> 4 & 15), (byte)(packed & 15)};

         for (int n = 0; n < 2; ++n) {
            if (this.toUnsigned(nibbles[n]) > 7) {
               this.tiles[row][column][0] = 1;
            } else {
               this.tiles[row][column][0] = 0;
            }

            this.tiles[row][column][1] = (short)(nibbles[n] & 7);
            ++column;
            if (column >= columns) {
               column = 0;
               ++row;
            }

            // When columns times rows is odd the loop stops after the first nibble of the last
            // byte, and its second nibble is discarded.
            if (row >= rows) {
               reading = false;
               break;
            }
         }

         if (this.isEndOfData()) {
            return;
         }
      }

      // Tile ids follow as one big-endian short per cell, row by row, in the same order as the
      // packed flags.
      int total = columns * rows;
      int tileColumn = 0;
      int tileRow = 0;

      for (int t = 0; t < total; ++t) {
         this.tiles[tileRow][tileColumn][2] = this.readShort(data);
         if (this.isEndOfData()) {
            return;
         }

         ++tileColumn;
         if (tileColumn >= columns) {
            tileColumn = 0;
            ++tileRow;
         }
      }

      // Each layer starts with a type byte and a short sprite count, followed by that many sprite
      // records.
      for (int layerIndex = 0; layerIndex < layerCount; ++layerIndex) {
         byte layerType = data[this.dataIndex];
         ++this.dataIndex;
         if (layerType == 4 && this.isEndOfData()) {
            return;
         }

         short spriteCount = this.readShort(data);
         MapLayer layer = new MapLayer();
         layer.layerType = layerType;

         for (int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
            if (this.isEndOfData()) {
               return;
            }

            // A sprite record opens with an id byte and a flags byte: bit 7 says a name follows,
            // bit 6 that text follows, the low four bits give the sprite type.
            short spriteId = this.readUnsignedByte(data);
            byte flags = data[this.dataIndex];
            boolean hasName = (flags & 128) != 0;
            boolean hasText = (flags & 64) != 0;
            int type = flags & 15;
            ++this.dataIndex;
            String name = "";
            if (hasName) {
               name = this.readString(data, true);
            }

            String resId = "";
            // A resource id string is present for types 0 to 5 and 9 and above, and absent for
            // types 6 to 8.
            if (type >= 0 && type < 6 || type >= 9) {
               resId = this.readString(data, true);
            }

            short x = this.readShort(data);
            short y = this.readShort(data);
            short width = this.readShort(data);
            short height = this.readShort(data);
            String text = "";
            if (hasText) {
               text = this.readString(data, true);
            }

            // Second flags byte: bit 7 properties, bit 6 foot height, bit 5 padding box, bit 4
            // visible, low four bits the mirror value.
            byte flags2 = data[this.dataIndex];
            boolean hasProperties = (flags2 & 128) != 0;
            boolean hasFootHeight = (flags2 & 64) != 0;
            boolean hasPadding = (flags2 & 32) != 0;
            boolean visible = (flags2 & 16) != 0;
            int mirror = flags2 & 15;
            ++this.dataIndex;
            short animId = 0;
            String animFile = "";
            // An animation id follows for types 1 to 5 and 9 and above; type 0 carries a resource
            // id but no animation id, so no aid or afile property is set for it.
            if (type > 0 && type < 6 || type >= 9) {
               animId = this.readShort(data);
               animFile = resId;
            }

            short padLeft = 0;
            short padTop = 0;
            short padWidth = 0;
            short padHeight = 0;
            if (hasPadding) {
               padLeft = this.readShort(data);
               padTop = this.readShort(data);
               padWidth = this.readShort(data);
               padHeight = this.readShort(data);
            }

            short footHeight = 0;
            if (hasFootHeight) {
               footHeight = this.readShort(data);
            }

            String properties = "";
            if (hasProperties) {
               properties = this.readString(data, false);
            }

            Widget sprite = Widget.create(type);
            sprite.widgetId = spriteId;
            sprite.name = name;
            sprite.typeId = (byte)type;
            this.skipSprite = false;
            // The record's bytes have already been consumed, so skipping the sprite here keeps the
            // cursor aligned for the next record.
            if (sprite.typeId == 3 && this.containsId(spriteId)) {
               this.skipSprite = true;
            }

            if (!this.skipSprite) {
               if (resId != null && !resId.equals("")) {
                  sprite.setProperty("ResID", resId);
               }

               sprite.setX(x);
               sprite.setY(y);
               sprite.setWidth(width);
               sprite.setHeight(height);
               sprite.text = text;
               sprite.setProperty("mirror", String.valueOf(mirror));
               sprite.setProperty("visible", visible ? "1" : "0");
               if (animFile != null && !animFile.equals("")) {
                  sprite.setProperty("aid", String.valueOf(animId));
                  sprite.setProperty("afile", animFile);
               }

               sprite.setProperty("pleft", String.valueOf(padLeft));
               sprite.setProperty("ptop", String.valueOf(padTop));
               sprite.setProperty("pwidth", String.valueOf(padWidth));
               sprite.setProperty("pheight", String.valueOf(padHeight));
               sprite.setProperty("footheight", String.valueOf(footHeight));
               // Extra properties use the form key=value|key=value; pieces without a value are
               // ignored.
               if (properties != null && !properties.equals("")) {
                  String[] pairs = TextRenderer.split(properties, '|');

                  for (int p = 0; pairs != null && p < pairs.length; ++p) {
                     String[] pair = TextRenderer.split(pairs[p], '=');
                     if (pair != null && pair.length >= 2) {
                        sprite.setProperty(pair[0], pair[1]);
                     }
                  }
               }

               layer.items.addElement(sprite);
            }
         }

         this.layers.addElement(layer);
      }

      // This layer is appended after the file layers and starts empty; paint draws type-5 sprites
      // after the overlay, so sprites added to it later appear above everything else.
      MapLayer topLayer = new MapLayer();
      topLayer.layerType = 5;
      this.layers.addElement(topLayer);
      // The byte after the last layer should be 0; any other value, or running out of data, is
      // only logged and loading continues.
      if (!this.isEndOfData()) {
         byte endFlag = data[this.dataIndex];
         if (endFlag != 0) {
            Log.warn((new StringBuffer()).append("map end error end flag=").append(endFlag).toString());
         }
      } else {
         Log.warn("map end error end out");
      }

      // Must run after the grid and layers are filled, since it renumbers tiles and lays out every
      // sprite.
      this.buildTileImages();
      this.markLoaded();
      // Starts at -1000,-1000 and twice the screen size; update moves it whenever the camera
      // leaves it.
      viewRect = new Rect();
      viewRect.x = -1000;
      viewRect.y = -1000;
      viewRect.width = (short)(Scene.screenWidth * 2);
      viewRect.height = (short)(Scene.screenHeight * 2);
      // The script is run and onInit invoked right away; an exception is printed and the map still
      // counts as loaded.
      if (this.scriptName != null && !this.scriptName.equals("")) {
         try {
            this.script = ScriptInterpreter.loadScriptNoCache(this.scriptName);
            if (this.script != null) {
               this.script.runScript();
               this.script.invoke("onInit", new Vector());
            }
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("\u5730\u56fe\u521d\u59cb\u5316\u811a\u672c\uff1a=")
               .append(e.toString()).toString());
         }
      }

      System.gc();
   }

   private final void markLoaded() {
      this.loaded = true;
   }

   private final boolean isEndOfData() {
      if (this.dataIndex >= this.dataLength) {
         return true;
      }
      return false;
   }

   /**
    * Treats both bytes as unsigned and joins them big-endian; high -1 and low 0 give 255 << 8 =
    * 65280, which the cast to short turns into -256.
    */
   private final short toShort(int high, int low) {
      if (high < 0) {
         high = 256 + high;
      }

      if (low < 0) {
         low = 256 + low;
      }

      return (short)((high << 8) + low);
   }

   // cuts the used tiles out of the tile sets and renumbers the map to the cut images
   private final void buildTileImages() {
      // Slots are handed out in order of first use, so tileImages holds only tiles that appear in
      // the grid.
      this.tileImages = new Image[255];
      int nextTile = 0;

      for (int i = 0; i < this.tileSets.size(); ++i) {
         ItemInfo tileSet = (ItemInfo)this.tileSets.elementAt(i);
         Image image = ImageLoader.loadImage(tileSet.imageName);
         // Example: a 64 by 32 image with 16-pixel tiles has 4 tiles per row and 8 in all. For
         // every set but the last, the count is instead the gap to the next set's firstTileId.
         int tilesPerRow = image.getWidth() / tileWidth;
         int tileCount = tilesPerRow * (image.getHeight() / tileHeight);
         if (i < this.tileSets.size() - 1) {
            tileCount = ((ItemInfo)this.tileSets.elementAt(i + 1)).firstTileId - tileSet.firstTileId;
         }

         for (int t = 0; t < tileCount; ++t) {
            // remapTile rewrites every cell holding this id to nextTile; an image is cut only when
            // at least one cell matched. Example: with firstTileId 10 and ids 10 and 12 used, 10
            // becomes 0 and 12 becomes 1.
            if (this.remapTile(tileSet.firstTileId + t, (short)nextTile)) {
               this.tileImages[nextTile] = Image.createImage(tileWidth, tileHeight);
               // Drawing the sheet at a negative offset puts tile t at the new image's top-left
               // corner; t = 5 with 4 per row gives -16,-16 for 16-pixel tiles. 20 is Graphics.TOP
               // | LEFT.
               this.tileImages[nextTile].getGraphics().drawImage(image, -t % tilesPerRow * tileWidth,
                  -t / tilesPerRow * tileHeight, 20);
               ++nextTile;
            }
         }
      }

      this.tileSets.removeAllElements();

      // Every sprite is laid out once here, after its properties were set during parsing.
      for (int i = 0; i < this.layers.size(); ++i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            ((Widget)layer.items.elementAt(j)).layout();
         }
      }
   }

   /**
    * Scans the whole grid and replaces every matching id, returning true when at least one cell
    * matched; exceptions from a cell are swallowed.
    */
   public final boolean remapTile(int tileId, short newIndex) {
      boolean found = false;

      for (int row = 0; row < this.tiles.length; ++row) {
         for (int column = 0; column < this.tiles[row].length; ++column) {
            try {
               if (this.tiles[row][column][2] == tileId) {
                  this.tiles[row][column][2] = newIndex;
                  found = true;
               }
            } catch (Exception e) {
            }
         }
      }

      return found;
   }

   /**
    * Draw order: tile window, visible type-1 sprites, the y-sorted visibleSprites, the optional
    * overlay, visible type-5 sprites, a black band below the map, then the title box. update must
    * have set the window and camera first.
    */
   public final void paint(Graphics graphics, int width, int height) {
      if (this.font == null) {
         this.font = graphics.getFont();
         this.fontHeight = this.font.getHeight();
      }

      if (!this.loaded) {
         return;
      }

      for (int row = this.firstRow; row <= this.lastRow; ++row) {
         int y = this.offsetY + (row - this.firstRow) * tileHeight;

         for (int column = this.firstColumn; column <= this.lastColumn; ++column) {
            int x = this.offsetX + (column - this.firstColumn) * tileWidth;

            try {
               short tile;
               if ((tile = this.tiles[row][column][2]) < 0) {
                  tile = this.tiles[row][column][2];
               }

               // Transform 0 draws the tile as is; any other value is passed to drawRegion to
               // rotate or mirror it. Exceptions from a cell are swallowed so a bad cell leaves a
               // gap.
               if (this.tiles[row][column][1] == 0) {
                  graphics.drawImage(this.tileImages[tile], x, y, 20);
               } else {
                  FullScreenCanvas.drawRegion(graphics, this.tileImages[tile], 0, 0, tileWidth, tileHeight,
                     this.tiles[row][column][1], x, y, 20);
               }
            } catch (Exception e) {
            }
         }
      }

      Vector groundSprites = this.getVisibleSpritesOfLayer(1);

      for (int i = 0; groundSprites != null && i < groundSprites.size(); ++i) {
         ((Widget)groundSprites.elementAt(i)).paint(graphics, this.cameraX, this.cameraY);
      }

      for (int i = 0; i < this.visibleSprites.size(); ++i) {
         Widget sprite = (Widget)this.visibleSprites.elementAt(i);
         sprite.paint(graphics, this.cameraX, this.cameraY);
      }

      // A color of -1 or lower means no overlay; otherwise the whole screen is filled, covering
      // tiles and mid sprites but not type-5 sprites.
      if (GameScreen.instance.overlayColor > -1) {
         graphics.setColor(GameScreen.instance.overlayColor);
         graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
      }

      Vector topSprites = this.getVisibleSpritesOfLayer(5);

      for (int i = 0; topSprites != null && i < topSprites.size(); ++i) {
         ((Widget)topSprites.elementAt(i)).paint(graphics, this.cameraX, this.cameraY);
      }

      // With vertical fit the map may be shorter than the screen, so the area below the last row
      // is painted black.
      if (GameScreen.camera.verticalFit) {
         graphics.setColor(0);
         graphics.fillRect(this.offsetX, this.offsetY + rows * tileHeight, columns * tileWidth, Scene.screenHeight);
      }

      // For about 800 ms from the first drawn title frame the screen is black with the map name
      // boxed in the middle. Once the period ends, the next paint queues onShow a single time;
      // without a script pendingShow stays true.
      if (this.pendingShow) {
         if (this.showingTitle) {
            if (this.titleStart == 0L) {
               this.titleStart = System.currentTimeMillis();
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, UiLayout.screenWidth, UiLayout.screenHeight);
            this.drawTitle(graphics, this.mapName);
            if (System.currentTimeMillis() - this.titleStart > 800L) {
               this.titleStart = 0L;
               this.dialogImage = null;
               this.showingTitle = false;
               return;
            }
         } else if (this.script != null) {
            this.script.queueCommand("onShow", new Vector());
            this.pendingShow = false;
         }
      }
   }

   /**
    * Sets the camera, the tile window and viewRect, steps effects, refreshes layers and rebuilds
    * visibleSprites; call it before paint each frame.
    */
   public final void update(int x, int y, int width, int height) {
      this.cameraX = x;
      this.cameraY = y;
      if (this.cameraOffsetX != 0) {
         this.cameraX += this.cameraOffsetX;
      } else if (this.cameraOffsetY != 0) {
         this.cameraY += this.cameraOffsetY;
      }

      if (GameScreen.camera.horizontalFit) {
         // Horizontal fit draws every column and shifts by the camera alone; vertical fit below
         // does the same for rows.
         this.offsetX = -this.cameraX;
         this.firstColumn = 0;
         this.lastColumn = columns - 1;
      } else {
         // Example: cameraX 50, tileWidth 16, width 176 gives firstColumn 3, lastColumn 3 + 11 + 1
         // = 15 (clamped to the map), and offsetX 48 - 50 = -2.
         this.firstColumn = this.cameraX / tileWidth;
         this.lastColumn = this.firstColumn + width / tileWidth + 1;
         if (this.lastColumn > columns - 1) {
            this.lastColumn = columns - 1;
         }

         this.offsetX = this.firstColumn * tileWidth - this.cameraX;
      }

      if (GameScreen.camera.verticalFit) {
         this.offsetY = -this.cameraY;
         this.firstRow = 0;
         this.lastRow = rows - 1;
      } else {
         this.firstRow = this.cameraY / tileHeight;
         this.lastRow = this.firstRow + height / tileHeight + 1;
         if (this.lastRow > rows - 1) {
            this.lastRow = rows - 1;
         }

         this.offsetY = this.firstRow * tileHeight - this.cameraY;
      }

      boolean moved = false;
      // The camera counts as moved when it lies outside the span of width by height starting at
      // viewRect's corner; viewRect is then moved so the camera sits at its centre.
      if (this.cameraX - viewRect.x < 0 || this.cameraX - viewRect.x > width || this.cameraY - viewRect.y < 0
         || this.cameraY - viewRect.y > height) {
         moved = true;
      }

      if (moved) {
         viewRect.x = (short)(this.cameraX - width / 2);
         viewRect.y = (short)(this.cameraY - height / 2);
      }

      // Walks backwards so removing a finished effect does not skip the next one.
      for (int i = this.effects.size() - 1; i >= 0; --i) {
         BattleScript effect = (BattleScript)this.effects.elementAt(i);
         effect.update();
         if (effect.finished) {
            this.effects.removeElementAt(i);
         }
      }

      // Every layer receives the moved flag, so layers can rebuild their visible lists only when
      // viewRect was moved.
      for (int i = 0; i < this.layers.size(); ++i) {
         ((MapLayer)this.layers.elementAt(i)).refresh(moved);
      }

      this.visibleSprites.removeAllElements();
      Vector objects = this.getVisibleSpritesOfLayer(2);

      for (int i = 0; objects != null && i < objects.size(); ++i) {
         Widget sprite = (Widget)objects.elementAt(i);
         // The overlap box is centred on x and spans height plus foot height above y, so x,y acts
         // as the foot point. Only type-2 sprites are tested against the screen; the battle widget
         // and type-3 sprites are always inserted.
         if (sprite != null
            && UiHelper.rectsOverlap(sprite.getX() - sprite.getWidth() / 2, sprite.getY() - sprite.getHeight() - sprite.getFootHeight(),
               sprite.getWidth(), sprite.getHeight(), this.cameraX, this.cameraY, width, height)) {
            this.insertSpriteSorted(sprite);
         }
      }

      this.insertSpriteSorted(GameScreen.battle);
      Vector actors = this.getVisibleSpritesOfLayer(3);

      for (int i = 0; actors != null && i < actors.size(); ++i) {
         this.insertSpriteSorted((Widget)actors.elementAt(i));
      }
   }

   // keeps visibleSprites ordered by y so lower sprites are drawn last
   public final void insertSpriteSorted(Widget sprite) {
      // Binary search over ascending y that stops on an equal y. Example: ys 10,30,50 and new y
      // 40: middle 1 (30) moves low to 2, middle 2 (50) moves high to 1, then 40 <= 50 inserts at
      // 2. A y of 60 ends on 50 at the last index and is appended; an empty list inserts at 0.
      int low = 0;
      int high = this.visibleSprites.size() - 1;
      int middle = 0;
      Widget other = null;
      int spriteY = sprite.getY();
      int otherY = 0;

      while (low <= high) {
         middle = (low + high) / 2;
         other = (Widget)this.visibleSprites.elementAt(middle);
         otherY = other.getY();
         if (spriteY == otherY) {
            break;
         }

         if (spriteY > otherY) {
            low = middle + 1;
            continue;
         }

         high = middle - 1;
      }

      if (other == null) {
         this.visibleSprites.insertElementAt(sprite, middle);
         return;
      }

      // An equal y is inserted before the match it stopped on.
      if (spriteY <= otherY) {
         this.visibleSprites.insertElementAt(sprite, middle);
         return;
      }

      if (middle == this.visibleSprites.size() - 1) {
         this.visibleSprites.addElement(sprite);
         return;
      }

      this.visibleSprites.insertElementAt(sprite, middle + 1);
   }

   /**
    * Id 1 always means GameScreen.battle. Layers are searched from last to first, so later layers
    * win when an id is repeated; within a layer the first match is returned, and null when none
    * matches.
    */
   public final Widget findSpriteById(int id) {
      if (id == 1) {
         return GameScreen.battle;
      }

      for (int i = this.layers.size() - 1; i >= 0; --i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            Widget sprite = (Widget)layer.items.elementAt(j);
            if (sprite.widgetId == id) {
               return sprite;
            }
         }
      }

      return null;
   }

   /**
    * Same search as findSpriteById; with makeVisible the match is also added to its layer's
    * visible list unless it is already there.
    */
   public final Widget findAndActivateSprite(int id, boolean makeVisible) {
      if (id == 1) {
         return GameScreen.battle;
      }

      for (int i = this.layers.size() - 1; i >= 0; --i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            Widget sprite = (Widget)layer.items.elementAt(j);
            if (sprite.widgetId == id) {
               if (makeVisible && layer.visibleItems.indexOf(sprite) < 0) {
                  layer.visibleItems.addElement(sprite);
               }

               return sprite;
            }
         }
      }

      return null;
   }

   /**
    * Compared against the battle widget's name first, then by name across layers from last to
    * first.
    */
   public final Widget findSpriteByName(String name) {
      if (name.equals(GameScreen.battle.name)) {
         return GameScreen.battle;
      }

      for (int i = this.layers.size() - 1; i >= 0; --i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            Widget sprite = (Widget)layer.items.elementAt(j);
            if (sprite.name.equals(name)) {
               return sprite;
            }
         }
      }

      return null;
   }

   /**
    * Only flags the first match; the sprite stays in its layer, where getActorCount skips it.
    */
   public final void markSpriteRemoved(int id) {
      for (int i = this.layers.size() - 1; i >= 0; --i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            Widget sprite = (Widget)layer.items.elementAt(j);
            if (sprite.widgetId == id) {
               sprite.removed = true;
               return;
            }
         }
      }
   }

   public final int getMapType() {
      return 1;
   }

   /**
    * Stores start time, delay, repeat count, run count 0 and event type as strings, and registers
    * this map with EventBus on every call. onMessage turns elapsed time into onTime script calls.
    */
   public final void startTimer(int eventType, int delay, int repeat) {
      this.addEventType(8192);
      EventBus.register(this);
      ParamStore timer = new ParamStore();
      timer.version = 8192;
      timer.setParam("start", new StringBuffer().append("").append(System.currentTimeMillis()).toString());
      timer.setParam("daley", new StringBuffer().append("").append(delay).toString());
      timer.setParam("whileNum", new StringBuffer().append("").append(repeat).toString());
      timer.setParam("runNum", "0");
      timer.setParam("eventType", new StringBuffer().append("").append(eventType).toString());
      this.timers.addElement(timer);
   }

   public final void stopTimer(ParamStore timer) {
      this.timers.removeElement(timer);
   }

   /**
    * Ignored until a script is loaded; the timers stay in place meanwhile. Timers are walked
    * backwards so stopTimer can remove the current one safely.
    */
   public final void onMessage(ParamStore event) {
      if (this.script == null) {
         return;
      }

      if (event.version == 8192) {
         for (int i = this.timers.size() - 1; i >= 0; --i) {
            ParamStore timer = (ParamStore)this.timers.elementAt(i);
            this.timerStart = UiHelper.parseLongOr(timer.getParam("start"), 0L);
            // Unparsable values fall back to a 1000 ms delay, one repeat and zero runs.
            this.timerDelay = UiHelper.parseIntOr(timer.getParam("daley"), 1000);
            this.timerRepeat = UiHelper.parseIntOr(timer.getParam("whileNum"), 1);
            this.timerRuns = UiHelper.parseIntOr(timer.getParam("runNum"), 0);
            // Fires once when more whole delays have passed than runs recorded, and sets runs to
            // that number, so missed periods collapse into one call. Example: delay 1000, repeat
            // 3: at 2500 ms runs goes 0 to 2; at 3100 ms it reaches 3 and the timer is removed.
            if ((int)((System.currentTimeMillis() - this.timerStart) / this.timerDelay) > this.timerRuns) {
               this.timerEvent = UiHelper.parseIntOr(timer.getParam("eventType"), 0);
               Vector args = new Vector();
               args.addElement(new StringBuffer().append("").append(this.timerEvent).toString());
               this.script.queueCommand("onTime", args);
               this.timerRuns = (int)((System.currentTimeMillis() - this.timerStart) / this.timerDelay);
               if (this.timerRuns >= this.timerRepeat) {
                  this.stopTimer(timer);
               } else {
                  timer.setParam("runNum", new StringBuffer().append("").append(this.timerRuns).toString());
               }
            }
         }
      }
   }

   /**
    * Returns the visible list of the first layer of that type, or null when none exists; callers
    * test for null.
    */
   public final Vector getVisibleSpritesOfLayer(int layerType) {
      for (int i = 0; i < this.layers.size(); ++i) {
         if (((MapLayer)this.layers.elementAt(i)).layerType == layerType) {
            return ((MapLayer)this.layers.elementAt(i)).visibleItems;
         }
      }

      return null;
   }

   /**
    * Like getVisibleSpritesOfLayer but returns the full item list.
    */
   public final Vector getSpritesOfLayer(int layerType) {
      for (int i = 0; i < this.layers.size(); ++i) {
         if (((MapLayer)this.layers.elementAt(i)).layerType == layerType) {
            return ((MapLayer)this.layers.elementAt(i)).items;
         }
      }

      return null;
   }

   // 活着的怪物数(第3层，类型4/5，未移除)
   public final int getActorCount() {
      int count = 0;
      Vector actors = this.getSpritesOfLayer(3);

      for (int i = 0; actors != null && i < actors.size(); ++i) {
         Widget sprite = (Widget)actors.elementAt(i);
         // The Npc cast happens only after the type test, so other sprite kinds in the layer are
         // never cast.
         if ((sprite.typeId == 4 || sprite.typeId == 5) && !sprite.removed && ((Npc)sprite).hp > 0) {
            ++count;
         }
      }

      return count;
   }

   public final Vector getActiveSprites() {
      return this.getVisibleSpritesOfLayer(3);
   }

   /**
    * Tests every type-3 sprite, visible or not, casting each to Actor and checking its bounds
    * against the rectangle.
    */
   public final Vector queryRectSprites(int x, int y, int width, int height) {
      Vector result = new Vector();
      Vector actors = this.getSpritesOfLayer(3);

      for (int i = 0; i < actors.size(); ++i) {
         Actor actor = (Actor)actors.elementAt(i);
         if (UiHelper.boxOverlapsRect(actor.getBounds(), x, y, width, height)) {
            result.addElement(actor);
         }
      }

      return result;
   }

   /**
    * Appends to the first layer of that type and also makes the sprite visible when its point lies
    * in viewRect; with no such layer the sprite is not stored. Needs viewRect, so only after
    * loadMapData.
    */
   public final void addSprite(int layerType, Widget sprite) {
      for (int i = 0; i < this.layers.size(); ++i) {
         if (((MapLayer)this.layers.elementAt(i)).layerType == layerType) {
            MapLayer layer = (MapLayer)this.layers.elementAt(i);
            layer.items.addElement(sprite);
            if (UiHelper.rectContains(sprite.getX(), sprite.getY(), viewRect.x, viewRect.y, viewRect.width, viewRect.height)) {
               layer.visibleItems.addElement(sprite);
            }

            return;
         }
      }
   }

   /**
    * Matches the first column of ResourcePaths.itemTable against the id written as decimal text;
    * null when absent.
    */
   private final String[] findSpriteTemplate(int templateId) {
      for (int i = 0; i < ResourcePaths.itemTable.length; ++i) {
         if (ResourcePaths.itemTable[i][0].equals(new StringBuffer().append(templateId).append("").toString())) {
            return ResourcePaths.itemTable[i];
         }
      }

      return null;
   }

   /**
    * Template columns: 1 resource id, 2 animation file, 3 animation id, 4 mode, 5 layer type. An
    * existing sprite with this id is reused when it is a TimedSprite; any other kind fails the
    * cast and a new sprite is built. Returns null without a template.
    */
   public final TimedSprite createTimedSprite(int id, int templateId, int x, int y, int footHeight, int value) {
      String[] template;
      if ((template = this.findSpriteTemplate(templateId)) == null) {
         return null;
      }

      TimedSprite sprite;
      try {
         sprite = (TimedSprite)this.findSpriteById(id);
      } catch (Exception e) {
         sprite = null;
      }

      if (sprite == null) {
         sprite = new TimedSprite();
         sprite.setProperty("ResID", template[1]);
         sprite.setProperty("afile", template[2]);
         sprite.setProperty("aid", template[3]);
         sprite.layout();
         sprite.widgetId = (short)id;
      }

      sprite.setX(x);
      sprite.setY(y);
      sprite.setFootHeight(footHeight);
      sprite.mode = UiHelper.parseIntOr(template[4], -1);
      // Mode 1 reads value as a duration in milliseconds, mode 0 as a maximum count; other modes
      // ignore it.
      if (sprite.mode == 1) {
         sprite.durationMs = value;
      } else if (sprite.mode == 0) {
         sprite.maxCount = value;
      }

      this.addSprite(UiHelper.parseIntOr(template[5], -1), sprite);
      return sprite;
   }

   /**
    * update steps each effect every frame and drops it once finished is set.
    */
   public final void addEffect(Npc owner, int value) {
      this.effects.addElement(new BattleScript(owner, value));
   }

   /**
    * Collects type 2, 3 and 4 sprites from layer 3, then layer 2. Format: int count, then per
    * sprite int type and int id, then for type 3 the aid and isOpen strings, for type 2 an int
    * visible flag, for type 4 resId, fileName, x, y, foot height, visible, direction, hp and sp.
    * loadSpriteData must read the same order.
    */
   public final void saveSpriteData() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      Vector actors = this.getSpritesOfLayer(3);
      Vector saved = new Vector();

      for (int i = 0; actors != null && i < actors.size(); ++i) {
         Widget sprite = (Widget)actors.elementAt(i);
         byte type = sprite.typeId;
         if (type == 3 || type == 4 || type == 2) {
            saved.addElement(sprite);
         }
      }

      Vector objects = this.getSpritesOfLayer(2);

      for (int i = 0; objects != null && i < objects.size(); ++i) {
         Widget sprite = (Widget)objects.elementAt(i);
         byte type = sprite.typeId;
         if (type == 3 || type == 4 || type == 2) {
            saved.addElement(sprite);
         }
      }

      out.writeInt(saved.size());

      for (int i = 0; i < saved.size(); ++i) {
         Widget sprite = (Widget)saved.elementAt(i);
         byte type = sprite.typeId;
         out.writeInt(type);
         out.writeInt(sprite.widgetId);
         if (type == 3) {
            out.writeUTF(sprite.getProperty("aid"));
            out.writeUTF(sprite.getProperty("isOpen"));
         } else if (type == 2) {
            out.writeInt(sprite.visible ? 1 : 0);
         } else if (type == 4) {
            out.writeUTF(((Actor)sprite).resId);
            out.writeUTF(((Actor)sprite).fileName);
            out.writeInt(sprite.getX());
            out.writeInt(sprite.getY());
            out.writeInt(sprite.getFootHeight());
            out.writeInt(sprite.visible ? 1 : 0);
            out.writeUTF(sprite.getProperty("direction"));
            out.writeUTF(sprite.getProperty("hp"));
            out.writeUTF(sprite.getProperty("sp"));
         }
      }

      out.flush();
      // Replacing the stored record is tried first; when it reports failure a new record is saved.
      if (!RecordStoreManager.replace(ResourcePaths.mapDir, bytes.toByteArray())) {
         RecordStoreManager.save(ResourcePaths.mapDir, bytes.toByteArray());
      }

      out.close();
      bytes.close();
   }

   /**
    * Reads the layout written by saveSpriteData; returns at once when nothing is stored. Fields of
    * ids not found are still read so the stream stays aligned.
    */
   public final void loadSpriteData() throws IOException {
      byte[] data = RecordStoreManager.load(ResourcePaths.mapDir);
      if (data == null) {
         return;
      }
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      int count = in.readInt();

      for (int i = 0; i < count; ++i) {
         int type = in.readInt();
         int id = in.readInt();
         Widget sprite = this.findSpriteById(id);
         if (type == 3) {
            if (sprite != null) {
               sprite.setProperty("aid", in.readUTF());
               ((MapBoxObject)sprite).sprite.setAction(((MapBoxObject)sprite).id);
               sprite.setProperty("isOpen", in.readUTF());
            } else {
               in.readUTF();
               in.readUTF();
            }
         } else if (type == 2) {
            int visible = in.readInt();
            if (sprite != null) {
               if (visible == 1) {
                  sprite.visible = true;
               } else {
                  sprite.visible = false;
               }
            }
         } else if (type == 4) {
            String resId = in.readUTF();
            String fileName = in.readUTF();
            // A type-4 sprite missing from the map is rebuilt from its saved resource and file
            // names and added to layer 3 before its fields are applied.
            if (sprite == null) {
               ((Actor)(sprite = Widget.create(type))).resId = resId;
               ((Actor)sprite).fileName = fileName;
               sprite.layout();
               sprite.widgetId = (short)id;
               this.addSprite(3, sprite);
            }

            int x = in.readInt();
            if (sprite != null) {
               sprite.setX(x);
            }

            int y = in.readInt();
            if (sprite != null) {
               sprite.setY(y);
            }

            int footHeight = in.readInt();
            if (sprite != null) {
               sprite.setFootHeight(footHeight);
            }

            int visible = in.readInt();
            if (sprite != null) {
               sprite.visible = visible == 1;
            }

            if (sprite != null) {
               sprite.setProperty("direction", in.readUTF());
               sprite.setProperty("hp", in.readUTF());
               sprite.setProperty("sp", in.readUTF());
            } else {
               in.readUTF();
               in.readUTF();
               in.readUTF();
            }
         }
      }

      in.close();
      bytes.close();
   }

   /**
    * Writes idCount, then the array length and every slot, so loadOpenedBoxes can restore the
    * array at its saved size.
    */
   public final void saveOpenedBoxes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.idCount);
      out.writeInt(this.idList.length);

      for (int i = 0; i < this.idList.length; ++i) {
         out.writeInt(this.idList[i]);
      }

      out.flush();
      if (!RecordStoreManager.replace(ResourcePaths.boxDir, bytes.toByteArray())) {
         RecordStoreManager.save(ResourcePaths.boxDir, bytes.toByteArray());
      }

      out.close();
      bytes.close();
   }

   /**
    * Replaces idList with an array of the stored length and restores idCount.
    */
   public final void loadOpenedBoxes() throws IOException {
      byte[] data = RecordStoreManager.load(ResourcePaths.boxDir);
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      this.idCount = in.readInt();
      int length = in.readInt();
      this.idList = new int[length];

      for (int i = 0; i < length; ++i) {
         this.idList[i] = in.readInt();
      }

      in.close();
      bytes.close();
   }

   /**
    * Clears the map between loads: tiles, images, window, timers and layers. Every sprite but
    * TimedSprite gets one update call before the layers are emptied. viewRect becomes null, so
    * addSprite and update wait for the next loadMapData, and the next map shows its title again.
    */
   public final void reset() {
      this.scriptName = null;
      this.script = null;
      this.tiles = null;

      for (int i = 0; this.tileImages != null && i < this.tileImages.length; ++i) {
         this.tileImages[i] = null;
      }

      this.tileImages = null;
      this.firstColumn = 0;
      this.lastColumn = 0;
      this.firstRow = 0;
      this.lastRow = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      if (this.timers != null) {
         this.timers.removeAllElements();
      }

      if (this.visibleSprites != null) {
         this.visibleSprites.removeAllElements();
      }

      for (int i = 0; this.layers != null && i < this.layers.size(); ++i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            Widget sprite = (Widget)layer.items.elementAt(j);
            if (!(sprite instanceof TimedSprite)) {
               sprite.update();
            }
         }

         layer.items.removeAllElements();
      }

      if (this.layers != null) {
         this.layers.removeAllElements();
      }

      viewRect = null;
      this.showingTitle = true;
   }

   /**
    * Clears focusable on every sprite of every layer; enableFocus sets it back.
    */
   public final void disableFocus() {
      for (int i = 0; this.layers != null && i < this.layers.size(); ++i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            ((Widget)layer.items.elementAt(j)).focusable = false;
         }
      }
   }

   public final void enableFocus() {
      for (int i = 0; this.layers != null && i < this.layers.size(); ++i) {
         MapLayer layer = (MapLayer)this.layers.elementAt(i);

         for (int j = 0; j < layer.items.size(); ++j) {
            ((Widget)layer.items.elementAt(j)).focusable = true;
         }
      }
   }

   /**
    * Duplicates are allowed. When all slots are used the array grows by 5: with 10 slots and
    * idCount 10, a 15-slot copy is made and the id goes into slot 10.
    */
   public final void addId(int id) {
      if (this.idCount <= this.idList.length - 1) {
         this.idList[this.idCount] = id;
      } else {
         int[] grown = new int[this.idList.length + 5];
         UiHelper.copyArray(this.idList, grown);
         this.idList = grown;
         this.idList[this.idCount] = id;
      }

      ++this.idCount;
   }

   /**
    * Linear scan of the used slots only.
    */
   public final boolean containsId(int id) {
      for (int i = 0; i < this.idCount; ++i) {
         if (id == this.idList[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * The box is the text width plus 12 wide and the larger of font and image height plus 21 tall,
    * centred on the screen. Example: text width 60, font height 14, image height 20, screen 176 by
    * 208 gives a 72 by 41 box at 52,84. Empty or null text draws nothing, but the image is still
    * loaded.
    */
   public final void drawTitle(Graphics graphics, String text) {
      if (this.font == null) {
         this.font = graphics.getFont();
         this.fontHeight = this.font.getHeight();
      }

      int imageHeight = 0;
      if (this.dialogImage == null) {
         this.dialogImage = ImageLoader.loadImage("ui1010");
      }
      imageHeight = this.dialogImage.getHeight();

      if (text != null && !"".equals(text)) {
         int textWidth = this.font.stringWidth(text);
         int boxWidth = textWidth + 12;
         int boxHeight = this.fontHeight + 21;
         if (boxHeight < imageHeight + 21) {
            boxHeight = imageHeight + 21;
         }

         int left = UiLayout.screenWidth / 2 - boxWidth / 2;
         int top = UiLayout.screenHeight / 2 - boxHeight / 2;
         graphics.setColor(11183782);
         graphics.fillRect(left, top, boxWidth, boxHeight);
         // The clip limits the nine-patch frame to the box; resetClip afterwards restores drawing
         // to the full screen.
         graphics.setClip(left, top, boxWidth, boxHeight);
         UiHelper.drawNinePatch(graphics, this.dialogImage, left, top, boxWidth, boxHeight);
         graphics.setColor(16777215);
         graphics.drawString(text, left + boxWidth / 2 - this.font.stringWidth(text) / 2,
            top + boxHeight / 2 - this.fontHeight / 2, 20);
         UiHelper.resetClip(graphics);
      }
   }
}
