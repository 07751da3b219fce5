/*
 * Widget that draws a single image named by its ResID property. layout loads it through
 * ImageLoader. update calls ResourceCache.take with the same ID and drops the reference, so paint
 * shows nothing between an update and the next layout. ResID and mirror go through the string
 * property interface, and any other key falls through to Widget.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageActor extends Widget {
  private int x = 0;
  private int y = 0;
  /**
   * width and height are only stored for the getters; paint takes its size from the loaded image.
   */
  private int width = 0;
  private int height = 0;
  
  private String resId;
  
  private int mirror = 0;
  
  private Image image = null;
  
  public int footHeight;
  
  public final void layout() {
    this.image = ImageLoader.loadImage(this.resId, true);
  }
  
  public final void update() {
    if (this.image != null) {
      ResourceCache.getInstance().take(this.resId);
    } 
    this.image = null;
  }
  
  public final void reset() {}
  
  public final void paint(Graphics g, int camX, int camY) {
    if (this.image == null || !this.visible || !this.clipped)
      return; 
    // Anchor 33 is Graphics.HCENTER | BOTTOM, so (x, y) minus the camera becomes the image's
    // bottom centre, lifted footHeight pixels.
    FullScreenCanvas.drawRegion(g, this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), this.mirror, this.x - camX, this.y - camY - this.footHeight, 33);
  }
  
  public final int getX() {
    return this.x;
  }
  
  public final int getY() {
    return this.y;
  }
  
  public final int getWidth() {
    return this.width;
  }
  
  public final int getHeight() {
    return this.height;
  }
  
  public final void setX(int v) {
    this.x = v;
  }
  
  public final void setY(int v) {
    this.y = v;
  }
  
  public final void setWidth(int w) {
    this.width = w;
  }
  
  public final void setHeight(int h) {
    this.height = h;
  }
  
  public final String getProperty(String key) {
    if (key.equals("ResID"))
      return this.resId; 
    if (key.equals("mirror"))
      return (new StringBuffer()).append(this.mirror).append("").toString(); 
    return super.getProperty(key);
  }
  
  public final void setProperty(String key, String value) {
    if (key.equals("ResID")) {
      this.resId = value;
    } else if (key.equals("mirror")) {
      this.mirror = UiHelper.parseIntOr(value, 0);
    } else {
      super.setProperty(key, value);
    } 
  }
  
  public final void setFootHeight(int v) {
    this.footHeight = v;
  }
  
  public final int getFootHeight() {
    return this.footHeight;
  }
}
